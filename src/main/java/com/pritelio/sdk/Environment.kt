/*
 * Names backends by descriptor string. Lookup returns the first match, so "production" gives
 * PRODUCTION, never DEFAULT, and an unknown string gives null.
 */
package com.pritelio.sdk

import androidx.annotation.Keep

@Keep
enum class Environment constructor(val descriptor: String) {
    PRODUCTION("production"),
    SANDBOX("sandbox"),
    EU("eu"),
    EU2("eu2"),
    DEFAULT("production");

    @Keep
    companion object {
        @Keep
        @JvmStatic
        fun from(value: String): Environment? {
            return values().firstOrNull { it.descriptor == value }
        }
    }
}
