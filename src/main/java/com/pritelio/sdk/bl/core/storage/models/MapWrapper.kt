package com.pritelio.sdk.bl.core.storage.models

/**
 * Marks a keyed map, or a value kept in one, whose objects hold their own key (see KeyId).
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class MapWrapper
