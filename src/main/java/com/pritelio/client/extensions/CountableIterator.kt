package com.pritelio.client.extensions

/**
 * An iterator that also tells how many elements the iterated collection held.
 */
interface CountableIterator<E> : Iterator<E> {
    val size: Int
}
