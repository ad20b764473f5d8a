package com.pritelio.sdk.keys

import androidx.annotation.Keep

@Keep
data class KeyDescriptor(
    var keyId: String? = null,
    var algorithm: Algorithm? = null,
    var keyStatus: KeyStatus? = null
) {
    // keyStatus is not part of equality, so a descriptor with a new status replaces the old one
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as KeyDescriptor
        if (keyId != other.keyId) return false
        return algorithm == other.algorithm
    }

    override fun hashCode(): Int {
        var result = keyId?.hashCode() ?: 0
        result = 31 * result + (algorithm?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "(keyId=$keyId, algorithm=$algorithm, keyStatus=$keyStatus)"
    }
}
