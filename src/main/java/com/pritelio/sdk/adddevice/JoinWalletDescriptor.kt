/*
 * Holds a join-wallet request's request id, provision key id, algorithm and status. Equality and
 * hashing use only the first three fields, so a descriptor whose status changes still matches the
 * same map or set entries, while the text form also shows status.
 */
package com.pritelio.sdk.adddevice

import androidx.annotation.Keep
import com.pritelio.sdk.keys.Algorithm

@Keep
data class JoinWalletDescriptor(val requestId: String? = null,
                                var provisionKeyId: String? = null,
                                var algorithm: Algorithm? = null,
                                var status: JoinWalletStatus? = null) {

    // status is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class comparison also rejects null, because other?.javaClass is then null.
        if (javaClass != other?.javaClass) return false
        other as JoinWalletDescriptor
        if (requestId != other.requestId) return false
        if (provisionKeyId != other.provisionKeyId) return false
        return algorithm == other.algorithm
    }

    /**
     * Uses the same three fields that equals compares, with a null field adding 0, so descriptors
     * differing only in status hash alike.
     */
    override fun hashCode(): Int {
        var result = requestId?.hashCode() ?: 0
        result = 31 * result + (provisionKeyId?.hashCode() ?: 0)
        result = 31 * result + (algorithm?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "(requestId=$requestId, provisionKeyId=$provisionKeyId, algorithm=$algorithm, status=$status)"
    }
}
