/*
 * Keeps a string set under one SharedPreferences key, and edits single items by copying, changing
 * and rewriting the whole set.
 */
package com.pritelio.client.preferences.base

import android.content.Context
import android.util.ArraySet

class StringSetPreference(
    context: Context,
    group: String,
    override val key: String,
    override val defaultValue: Set<String> = ArraySet()
) : AbstractSharedPreference<Set<String>>(context, group), CollectionPreference<String> {
    override var onUpdated: () -> Boolean = { false }

    override fun value(): Set<String> = sharedPreferences.getStringSet(key, defaultValue) ?: defaultValue
    override suspend fun valueSync(): Set<String> = value()
    override fun set(value: Set<String>) = sharedPreferences.edit().putStringSet(key, value).apply()
    override fun addItem(item: String) {
        // A mutable copy is needed because the set returned by getStringSet must not be modified;
        // apply writes asynchronously.
        value().toMutableSet().also { it.add(item) }.also { set(it) }
    }
    override fun removeItem(item: String) {
        value().toMutableSet().also { it.remove(item) }.also { set(it) }
    }
    fun allItems() = ArrayList(value())
    /**
     * Throws NoSuchElementException when the set is empty.
     */
    fun last() = value().last()
}
