/*
 * Reads and writes one string in the base class's SharedPreferences under key, returning
 * defaultValue when no entry exists.
 */
package com.pritelio.client.preferences.preferences

import android.content.Context
import com.pritelio.client.preferences.base.AbstractSharedPreference

open class StringPreference(
    context: Context,
    group: String,
    override val key: String,
    override val defaultValue: String
) : AbstractSharedPreference<String>(context, group) {
    override fun set(value: String) {
        // apply updates the in-memory map at once and writes to disk in the background.
        sharedPreferences.edit().putString(key, value).apply()
    }

    override fun value(): String {
        // The elvis operator keeps the result non-null when getString returns null.
        return sharedPreferences.getString(key, defaultValue) ?: defaultValue
    }

    override suspend fun valueSync(): String {
        return value()
    }
}
