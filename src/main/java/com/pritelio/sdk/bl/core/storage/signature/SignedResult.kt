/*
 * Carries the outcome of a signing request: the signed payload, extra parameters, a cancellation
 * flag and an error code. equals and hashCode are overridden so that the payload array is compared
 * by content rather than by reference.
 */
package com.pritelio.sdk.bl.core.storage.signature

import com.pritelio.client.preferences.base.isNotZeroBytes

data class SignedResult(
    val signedPayload: ByteArray?,
    val extraParameters: HashMap<String, Any> = HashMap(),
    val cancelled: Boolean = false,
    val errorCode: Int = 0) {
    /**
     * Returns true when the payload has non-zero bytes or any extra parameter is set, so a bare
     * error result with an empty map depends on the payload check alone.
     */
    fun containsValue(): Boolean {
        return signedPayload.isNotZeroBytes() || extraParameters.isNotEmpty()
    }

    companion object {
        const val Key_Algorithms = "Key_Algorithms"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SignedResult

        // Two null payloads count as equal, but a null payload never equals a non-null one.
        if (signedPayload != null) {
            if (other.signedPayload == null) return false
            if (!signedPayload.contentEquals(other.signedPayload)) return false
        } else if (other.signedPayload != null) return false
        if (extraParameters != other.extraParameters) return false
        if (cancelled != other.cancelled) return false
        return errorCode == other.errorCode
    }

    override fun hashCode(): Int {
        // A null payload contributes 0, so it hashes consistently with the null handling in
        // equals.
        var result = signedPayload?.contentHashCode() ?: 0
        result = 31 * result + extraParameters.hashCode()
        result = 31 * result + cancelled.hashCode()
        result = 31 * result + errorCode
        return result
    }
}
