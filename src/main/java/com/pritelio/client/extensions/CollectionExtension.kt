/*
 * Gives a collection iterator that also reports the collection's size, and pulls the array
 * elements that match a condition out, merges them and appends the merged list after the remaining
 * elements.
 */
package com.pritelio.client.extensions

fun <E> Collection<E>.countableIterator(): CountableIterator<E> {
    val iterator = this.iterator()
    return object : CountableIterator<E> {
        override fun hasNext() = iterator.hasNext()
        override fun next() = iterator.next()

        override val size = this@countableIterator.size
    }
}

inline fun <reified T> Array<T>.groupRequests(
    conditionToFilter: (T) -> Boolean,
    howToMerge: (ArrayList<T>) -> ArrayList<T>,
    additionalSetupPerItem: (T) -> Unit = {},
): ArrayList<T> {
    val filteredData = filter { conditionToFilter(it) }
    val groupList = ArrayList(filteredData)
    // Anything equal to a matched element is excluded here, so a duplicate of a matched item never
    // stays in the remainder.
    val remainingList = ArrayList(this.filterNot { groupList.contains(it) })

    if (groupList.isNotEmpty()) {
        val grouped = howToMerge(groupList)
        // The per-item setup runs over the matched elements, not over whatever howToMerge
        // returned.
        groupList.forEach { additionalSetupPerItem(it) }
        remainingList.addAll(grouped)
    }
    return remainingList
}
