package com.pritelio.sdk.bl.core.storage.models

/**
 * Marks the String field that assignKeyIds fills with the key the object is stored under in a
 * KeyedMap.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class KeyId
