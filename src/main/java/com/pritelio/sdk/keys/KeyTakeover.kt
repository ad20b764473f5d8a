/*
 * Holds a key's id, algorithm and takeover status as a kept data class. Equality and hashing use
 * only keyId and algorithm, so two instances that differ only in status compare equal.
 */
package com.pritelio.sdk.keys

import androidx.annotation.Keep

@Keep
data class KeyTakeover (
    var keyId: String? = null,
    var algorithm: Algorithm? = null,
    var keyTakeoverStatus: KeyTakeoverStatus? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as KeyTakeover

        if (keyId != other.keyId) return false
        if (algorithm != other.algorithm) return false

        return true
    }

    override fun hashCode(): Int {
        // Kotlin's nullable hashCode gives 0 for a null keyId or algorithm.
        var result = keyId.hashCode()
        result = 31 * result + algorithm.hashCode()
        return result
    }

    override fun toString(): String {
        return "(keyId='$keyId', algorithm=$algorithm, fullKeyStatus=$keyTakeoverStatus)"
    }
}
