/*
 * Holds a recovery key with an optional auxiliary key and optional metadata as byte arrays, and
 * overrides equals and hashCode so that two instances match on the contents of their arrays rather
 * than on array identity.
 */
package com.pritelio.sdk.bl.welcome

import androidx.annotation.Keep

@Keep
data class GenericRecoveryAlgorithmData(
    val key: ByteArray,
    val auxiliaryKey: ByteArray? = null,
    val metadata: ByteArray? = null
) {
    // Arrays are compared and hashed by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GenericRecoveryAlgorithmData

        if (!key.contentEquals(other.key)) return false
        // A nullable array matches only when both sides are null or both hold equal contents.
        if (auxiliaryKey != null) {
            if (other.auxiliaryKey == null) return false
            if (!auxiliaryKey.contentEquals(other.auxiliaryKey)) return false
        } else if (other.auxiliaryKey != null) return false
        if (metadata != null) {
            if (other.metadata == null) return false
            if (!metadata.contentEquals(other.metadata)) return false
        } else if (other.metadata != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = key.contentHashCode()
        // A null array adds 0, which keeps hashCode consistent with equals treating two nulls as
        // equal.
        result = 31 * result + (auxiliaryKey?.contentHashCode() ?: 0)
        result = 31 * result + (metadata?.contentHashCode() ?: 0)
        return result
    }
}
