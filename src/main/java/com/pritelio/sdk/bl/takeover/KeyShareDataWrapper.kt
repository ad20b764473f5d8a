/*
 * Holds a key's id, algorithm, public key and raw share bytes under Gson names. equals and
 * hashCode are overridden because arrays otherwise compare by identity. Both methods compare the
 * byte arrays by content instead.
 */
package com.pritelio.sdk.bl.takeover

import com.google.gson.annotations.SerializedName

data class KeyShareDataWrapper (
        @SerializedName("keyId") var keyId: String,
        @SerializedName("algorithm") var algorithm: Int,
        @SerializedName("publicKey") var publicKey: String,
        @SerializedName("mobileKeyShareData") val mobileKeyShareData: ByteArray,
        @SerializedName("cloudKeyShares") val cloudKeyShares: ArrayList<ByteArray>) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class match, so an instance of a subclass is never equal to this type.
        if (javaClass != other?.javaClass) return false

        other as KeyShareDataWrapper

        if (keyId != other.keyId) return false
        if (algorithm != other.algorithm) return false
        if (publicKey != other.publicKey) return false
        // Compare key share bytes by content, not by reference
        if (!mobileKeyShareData.contentEquals(other.mobileKeyShareData)) return false
        // Each share becomes a List<Byte>, so contents and order both count: swapped shares are
        // unequal.
        if (cloudKeyShares.map { it.toList() } != other.cloudKeyShares.map { it.toList() }) return false

        return true
    }

    /**
     * Uses the same content views as equals, so equal objects give equal hashes. The hash changes
     * if a var field is reassigned.
     */
    override fun hashCode(): Int {
        var result = keyId.hashCode()
        result = 31 * result + algorithm
        result = 31 * result + publicKey.hashCode()
        result = 31 * result + mobileKeyShareData.contentHashCode()
        result = 31 * result + cloudKeyShares.map { it.toList() }.hashCode()
        return result
    }
}
