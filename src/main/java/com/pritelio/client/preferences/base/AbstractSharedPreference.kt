/*
 * Wraps one entry, named by key, in a private shared preferences file named by group, and calls
 * onUpdated whenever that entry changes. Removal, reset and setSync build on the subclass's set
 * and defaultValue.
 */
package com.pritelio.client.preferences.base

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting
import com.pritelio.logger.Logger

abstract class AbstractSharedPreference<T>(private val context: Context, private val group: String) : Preference<T> {

    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly, so a local
     * listener could be collected and stop firing.
     */
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener

    init {
        listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
            if (key == changedKey) {
                onUpdated()
            }
        }

        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }

    override var onUpdated: () -> Boolean = { false }

    @VisibleForTesting
    fun clearAllDataThatContainsKey(partialKey: String) {
        val keys = ArrayList<String>()

        sharedPreferences.all.keys.forEach {
            if (it.contains(partialKey)) {
                keys.add(it)
            }
        }

        with(sharedPreferences.edit()) {
            keys.forEach {
                remove(it)
            }
            apply()
        }
    }

    override fun remove() {
        Logger.i("$group remove $key")
        sharedPreferences.edit().remove(key).apply()
    }

    override fun containsKey(): Boolean = sharedPreferences.contains(key)

    override fun reset() {
        val value = defaultValue
        if (value != null) {
            set(value)
        } else {
            remove()
        }
    }

    override suspend fun setSync(value: T): PasswordPreferenceResult<Boolean> {
        set(value)
        // Reports whether the entry exists right after set, not whether a disk write has finished.
        return PasswordPreferenceResult(containsKey())
    }

    val sharedPreferences: SharedPreferences
        get() = context.getSharedPreferences(group, Context.MODE_PRIVATE)
}
