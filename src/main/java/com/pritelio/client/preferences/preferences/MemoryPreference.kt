/*
 * Keeps values in one process-wide HashMap held by the companion object, so every instance with
 * the same group and key reads and writes the same entry. Nothing is persisted, and each change
 * calls onUpdated.
 */
package com.pritelio.client.preferences.preferences

import com.pritelio.client.preferences.base.Preference
import com.pritelio.client.preferences.base.PreferenceResult

class MemoryPreference<T : Any>(
    override val key: String,
    val group: String,
    override val defaultValue: T
) : Preference<T> {

    /**
     * Joins group and key with a hyphen, so group "auth" and key "token" map to the entry
     * "auth-token".
     */
    private val storageKey = "$group-$key"

    override var onUpdated: () -> Boolean = { false }

    companion object {
        val store = HashMap<String, Any>()
    }

    override fun remove() {
        store.remove(storageKey)
        // onUpdated runs even when no entry existed, and its Boolean result is ignored.
        onUpdated()
    }

    override fun set(value: T) {
        if (value == null) {
            store.remove(storageKey)
        } else {
            @Suppress("UNCHECKED_CAST")
            store[storageKey] = value
            onUpdated()
        }
    }

    override suspend fun setSync(value: T): PreferenceResult<Boolean> {
        set(value)
        return PreferenceResult(containsKey(), 0, "")
    }

    override fun containsKey(): Boolean {
        return (store.containsKey(storageKey))
    }

    override fun reset() {
        set(cloneDefaultValue(defaultValue))
    }

    override fun value(): T? {
        @Suppress("UNCHECKED_CAST")
        return store[storageKey] as T?
    }

    override suspend fun valueSync(): T? {
        return value()
    }

}
