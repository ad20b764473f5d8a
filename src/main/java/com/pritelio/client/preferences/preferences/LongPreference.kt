/*
 * Stores a Long under key in shared preferences and builds counter operations on top of value and
 * set. Each operation reads with value and then writes with set, and this class takes no lock
 * between the two steps.
 */
package com.pritelio.client.preferences.preferences

import android.content.Context
import com.pritelio.client.preferences.base.AbstractSharedPreference
import com.pritelio.client.preferences.base.Incrementable

class LongPreference(
    context: Context,
    group: String,
    override val key: String,
    override val defaultValue: Long = 0L
) : AbstractSharedPreference<Long>(context, group), Incrementable<Long> {

    override fun value(): Long {
        return sharedPreferences.getLong(key, defaultValue)
    }

    override fun set(value: Long) {
        sharedPreferences.edit().putLong(key, value).apply()
    }

    override suspend fun valueSync(): Long {
        return value()
    }

    override fun decrement() {
        set(value() + -1L)
    }

    /**
     * Adding 1 to Long.MAX_VALUE wraps to Long.MIN_VALUE, as Kotlin Long arithmetic does.
     */
    override fun increment() {
        set(value() + 1L)
    }

    /**
     * The result is read back after the write. With 5 stored, decrementAndGet returns 4, while
     * getAndDecrement returns 5 and leaves 4 stored.
     */
    override fun decrementAndGet(): Long {
        decrement()
        return value()
    }

    override fun getAndDecrement(): Long {
        val value = value()
        decrement()
        return value
    }

    override fun getAndIncrement(): Long {
        val value = value()
        increment()
        return value
    }

    override fun incrementAndGet(): Long {
        increment()
        return value()
    }

}
