/*
 * Keeps one Boolean under key in the group's shared preferences and returns defaultValue until
 * something has been set; valueSync only calls value, so both reads give the same answer.
 */
package com.pritelio.client.preferences.preferences

import android.content.Context
import com.pritelio.client.preferences.base.AbstractSharedPreference

class BooleanPreference(
    context: Context,
    group: String,
    override val key: String,
    override val defaultValue: Boolean = false,
) : AbstractSharedPreference<Boolean>(context, group) {

    override fun set(value: Boolean) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a read
        // right after this already sees the new value.
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    override fun value(): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }

    override suspend fun valueSync(): Boolean {
        return value()
    }
}
