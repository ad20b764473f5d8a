/*
 * Gson model for one key's share set: algorithm, coefficient proofs and a recipient share map.
 * serializedCoefficients converts the proofs in order, and parsedShares returns the map's lazily
 * built shares with their keyId filled in.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

@Keep
data class MPCShares(
    @SerializedName("keyid")
    var keyId: String = "",

    @SerializedName("algorithm")
    val algorithm: Int = 0,

    @SerializedName("coefficient_proofs")
    val coefficientProofs: Array<String> = arrayOf(),

    @SerializedName("shares")
    val shares: MPCRecipientShare = MPCRecipientShare()
) {

    /**
     * Compares keyId, coefficientProofs by content and shares by map equality; the content
     * comparison is needed because arrays otherwise compare by reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MPCShares

        if (keyId != other.keyId) return false
        if (!coefficientProofs.contentEquals(other.coefficientProofs)) return false
        if (shares != other.shares) return false

        return true
    }

    /**
     * Combines the same three fields with the 31 multiplier, so objects that are equal under
     * equals hash alike.
     */
    override fun hashCode(): Int {
        var result = keyId.hashCode()
        result = 31 * result + coefficientProofs.contentHashCode()
        result = 31 * result + shares.hashCode()
        return result
    }

    fun serializedCoefficients(): Array<ByteArray> {
        val serializedCoefficients: MutableList<ByteArray> = ArrayList()
        for (coefficient in coefficientProofs) {
            serializedCoefficients.add(coefficient.fromHexToBinaryArray())
        }

        return serializedCoefficients.toTypedArray()
    }

    fun parsedShares(): Array<MPCShare> {
       return shares.parsedShares
    }
}
