/*
 * Produces a random version-4 UUID as its standard hyphenated string.
 */
package com.pritelio.sdk.bl.core.extensions

import java.util.UUID

class Uuid {
    companion object {
        @JvmStatic
        fun generateRandomUUID(): String {
            return UUID.randomUUID().toString()
        }
    }
}
