/*
 * Carries the outcome of decrypting and checking one backup key: the decrypted bytes, the key it
 * came from, and an optional key starter, algorithm check and error. Equality and hashing are
 * written out because a ByteArray property would otherwise compare by reference.
 */
package com.pritelio.sdk.bl.welcome

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.server.models.EncryptedKeyResponse

@Keep
data class VerifiedDecryptedValueResult(
    val decryptedValue: ByteArray? = null,
    val backupKey: EncryptedKeyResponse,
    val keyStarter: String? = null,
    val validWithAlgorithm: Boolean? = null,
    val error: MPCRecoveryError? = null
) {
    // decryptedValue is compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as VerifiedDecryptedValueResult

        // Two nulls count as equal, a null and an array do not, and two arrays match on content.
        if (decryptedValue != null) {
            if (other.decryptedValue == null) return false
            if (!decryptedValue.contentEquals(other.decryptedValue)) return false
        } else if (other.decryptedValue != null) return false
        if (backupKey != other.backupKey) return false
        if (keyStarter != other.keyStarter) return false
        if (validWithAlgorithm != other.validWithAlgorithm) return false
        if (error != other.error) return false

        return true
    }

    override fun hashCode(): Int {
        // contentHashCode gives equal contents equal hashes, which keeps hashing in line with
        // equals. Each null field adds 0 before the next multiply by 31.
        var result = decryptedValue?.contentHashCode() ?: 0
        result = 31 * result + backupKey.hashCode()
        result = 31 * result + (keyStarter?.hashCode() ?: 0)
        result = 31 * result + (validWithAlgorithm?.hashCode() ?: 0)
        result = 31 * result + (error?.hashCode() ?: 0)
        return result
    }
}
