/*
 * Key material for one MPC transaction that can be Java-serialized, with the private key,
 * auxiliary key and metadata marked transient so they are left out. Equality, hashing and toString
 * are overridden to compare byte arrays by content and to mask the secret bytes.
 */
package com.pritelio.sdk.bl.core.mpc

import java.io.Serializable

data class MPCKey(
    val transaction: String = "",
    @Transient val privateKeyData: ByteArray = ByteArray(0),
    val publicKey: String? = null,
    val algorithm: Int? = null,
    val userId: String? = null,
    @Transient val auxiliaryKey: ByteArray? = ByteArray(0),
    @Transient val metaData: ByteArray? = ByteArray(0),
) : Serializable {
    companion object {
        const val BackupPair = "BackupPair_v3"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MPCKey

        if (transaction != other.transaction) return false
        // The private key bytes are compared by content, while auxiliaryKey and metaData play no
        // part in equality.
        if (!privateKeyData.contentEquals(other.privateKeyData)) return false
        if (publicKey != other.publicKey) return false
        if (algorithm != other.algorithm) return false
        if (userId != other.userId) return false

        return true
    }

    override fun hashCode(): Int {
        // The hash uses the same five fields as equals, so keys that are equal always produce the
        // same hash.
        var result = transaction.hashCode()
        result = 31 * result + privateKeyData.contentHashCode()
        result = 31 * result + (publicKey?.hashCode() ?: 0)
        // The algorithm's int value is used directly as its hash contribution, and a null
        // algorithm counts as 0.
        result = 31 * result + (algorithm ?: 0)
        result = 31 * result + (userId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // The private and auxiliary key bytes are masked here, but the metadata bytes are printed
        // as they are.
        return "MPCKey(transaction=$transaction, privateKeyData=[***], publicKey=$publicKey, algorithm=$algorithm, userId=$userId, auxiliaryKey=[***], metaData=${metaData.contentToString()})"
    }
}
