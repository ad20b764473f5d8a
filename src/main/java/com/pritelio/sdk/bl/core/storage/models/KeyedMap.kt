package com.pritelio.sdk.bl.core.storage.models

/**
 * A keyedMap wrapper to extend from - this will ensure the data
 * holds themselves id inside the object
 */
@MapWrapper
open class KeyedMap<T : Any> : LinkedHashMap<String, T>() {
    /**
     * Assigns each entry's key to its value.
     */
    fun applyKeysIfNeeded() {
        // Covers entries added without going through the put override below.
        forEach { (key, value) ->
            assignKeyIds(key, value)
        }
    }

    override fun put(key: String, value: T): T? {
        // The key is assigned before storing, so every value put here carries its own id.
        assignKeyIds(key, value)
        return super.put(key, value)
    }
}
