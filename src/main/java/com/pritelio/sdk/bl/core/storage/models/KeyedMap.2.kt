package com.pritelio.sdk.bl.core.storage.models

import com.pritelio.sdk.bl.logger.Logger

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
