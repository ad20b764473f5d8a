package com.pritelio.sdk.bl.core.storage.models

import com.pritelio.sdk.bl.logger.Logger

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

fun assignKeyIds(keyId: String, child: Any) {
    // True only for a plain ArrayList (or a supertype of it), whose elements each get the same
    // keyId.
    if (child.javaClass.isAssignableFrom(ArrayList::class.java)) {
        @Suppress("UNCHECKED_CAST")
        val childAsArray = child as ArrayList<Any>
        childAsArray.forEach {
            assignKeyIds(keyId, it)
        }
    } else {
        // Only fields declared on this object's own class are scanned; inherited fields are not.
        child.javaClass.declaredFields
            .filter {
                it.isAnnotationPresent(KeyId::class.java)
            }
            .forEach {
                it.isAccessible = true
                try {
                    it.set(child, keyId)
                } catch (e: Exception) {
                    Logger.w("expected @KeyId field of type:${keyId::class.java} but got field of type:${it.type}")
                }
            }
    }
}
