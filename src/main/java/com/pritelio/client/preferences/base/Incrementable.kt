package com.pritelio.client.preferences.base

/**
 * A stored number that steps by one, with the atomic-style get-and-step variants.
 */
interface Incrementable<T> {
    fun increment()
    fun decrement()
    fun incrementAndGet(): T
    fun decrementAndGet(): T
    fun getAndIncrement(): T
    fun getAndDecrement(): T
}
