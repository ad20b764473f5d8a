/*
 * Defines a generic keyed preference whose default methods build read-modify-write helpers on top
 * of value, set, valueSync and setSync, and use a copy of the default whenever nothing is stored.
 */
package com.pritelio.client.preferences.base

import com.pritelio.logger.Logger

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

interface Preference<T> {
    fun value(): T?

    suspend fun valueSync(): T?

    fun set(value: T)

    suspend fun setSync(value: T): PreferenceResult<Boolean>

    fun remove()

    fun reset()

    fun containsKey(): Boolean

    val key: String

    val defaultValue: T

    var onUpdated: () -> Boolean

    fun updateValue(update: (T) -> T) = set(update(valueOrDefault()))

    fun updateVarValue(update: (T) -> Unit) {
        // The value is changed in place before it is stored, so for ArrayList, HashMap or HashSet
        // defaults the clone from valueOrDefault keeps the shared default unchanged.
        valueOrDefault().also { update(it) }.also { set(it) }
    }

    suspend fun updateValueSync(update: (T) -> T) {
        (valueSync() ?: cloneDefaultValue(defaultValue)).let { setSync(update(it)) }
    }

    fun valueOrDefault(fallback: T = defaultValue) = value() ?: cloneDefaultValue(fallback)

    /** Returns a shallow copy for mutable collection defaults so callers cannot mutate the shared default. */
    fun <T> cloneDefaultValue(value: T): T {
        return when (value) {
            is ArrayList<*> -> value.clone()
            is HashMap<*, *> -> value.clone()
            is HashSet<*> -> value.clone()
            else -> value
        } as T
    }

    fun valueOrNull(): T? {
        return try {
            if (containsKey()) {
                value().run {
                    // A stored value equal to defaultValue also yields null, so callers cannot
                    // tell it apart from an absent key.
                    if (this == defaultValue) null else this
                }
            } else {
                Logger.i("no available value for $key because the key is not contained in storage")
                null
            }
        } catch (e: Exception) {
            Logger.e("exception in valueOrNull, key: $key, containsKey: ${containsKey()}", e)
            null
        }
    }
}
