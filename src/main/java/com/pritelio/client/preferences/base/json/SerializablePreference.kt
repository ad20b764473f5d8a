/*
 * Keeps a value of type T as a single string preference written by the serializer, where an empty
 * stored string stands for "no value" and reads then return cloneDefaultValue(defaultValue).
 * Update notifications from the string preference are forwarded to this object's replaceable
 * onUpdated handler.
 */
package com.pritelio.client.preferences.base.json

import android.content.Context
import androidx.annotation.Keep
import com.pritelio.client.preferences.base.Preference
import com.pritelio.client.preferences.base.PreferenceResult
import com.pritelio.client.preferences.preferences.StringPreference

class SerializablePreference<T>(
    context: Context,
    group: String,
    @field:Keep private val serializer: PreferenceSerializer<T>,
    override val key: String,
    override val defaultValue: T
) : Preference<T> {

    /**
     * The empty-string default is what value() treats as an unset key.
     */
    private val stringPreference = StringPreference(context, group, key, "")

    override var onUpdated: () -> Boolean = { false }

    init {
        // The lambda looks up onUpdated each time it runs, so a handler assigned after
        // construction still receives updates.
        stringPreference.onUpdated = { onUpdated() }
    }

    override fun set(value: T) {
        // A null value removes the key instead of being serialized, so the next value() falls back
        // to the default.
        if (value == null) {
            stringPreference.remove()
        } else stringPreference.set(serializer.serialize(value))
    }

    override suspend fun setSync(value: T): PreferenceResult<Boolean> {
        return stringPreference.setSync(serializer.serialize(value))
    }

    override fun value(): T {
        val storedValue = stringPreference.value()
        return if (storedValue == "") {
            cloneDefaultValue(defaultValue)
        } else serializer.deserialize(storedValue)
    }

    override fun containsKey(): Boolean {
        return stringPreference.containsKey()
    }

    override fun remove() {
        stringPreference.remove()
    }

    override fun reset() {
        stringPreference.reset()
    }

    /**
     * Reads through value() on the calling coroutine, with no dispatcher switch.
     */
    override suspend fun valueSync(): T = value()
}
