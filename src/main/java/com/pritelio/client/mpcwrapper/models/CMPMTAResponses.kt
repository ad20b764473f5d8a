/*
 * Holds the MTA responses for one transaction together with a Base64 acknowledgement, mapped to
 * JSON by Gson names. Almost every accessor takes a response's position in mta_responses and
 * forwards to the same-named method of that CMPMTAResponse. A lookup therefore picks the response
 * by position first, then a position or key inside it. mtaResponsesCount and the per-response
 * count methods set the valid ranges, and out-of-range positions throw.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.util.Base64

@Keep
data class CMPMTAResponses(
    @SerializedName("mta_responses")
    val mta_responses: Array<CMPMTAResponse> = arrayOf(),
    @SerializedName("ack")
    val ack: String = "",
    @SerializedName("txid")
    val txId: String = "",
    @SerializedName("keyid")
    var keyId: String = ""
) {

    // keyId is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CMPMTAResponses

        // contentEquals compares the arrays element by element, because Kotlin compares arrays by
        // reference.
        if (!mta_responses.contentEquals(other.mta_responses)) return false
        if (ack != other.ack) return false
        if (txId != other.txId) return false

        return true
    }

    /**
     * Mixes the same three fields as equals, leaving out keyId, so equal objects hash alike: the
     * result is 31 * (31 * arrayHash + ackHash) + txIdHash.
     */
    override fun hashCode(): Int {
        var result = mta_responses.contentHashCode()
        result = 31 * result + ack.hashCode()
        result = 31 * result + txId.hashCode()
        return result
    }

    @Keep
    fun gammaProofKey(index: Int, proofIndex: Int) =
        mta_responses[index].gammaProofKey(proofIndex)

    @Keep
    fun gammaProofKeyCount(index: Int) =
        mta_responses[index].gammaProofKeyCount()

    /**
     * Requires at least one response and a non-blank txId; ack is not checked here.
     */
    fun isValid(): Boolean {
        return mta_responses.isNotEmpty() && txId.isNotBlank()
    }

    @Keep
    fun kGammaKey(index: Int, proofIndex: Int) =
        mta_responses[index].kGammaKey(proofIndex)

    @Keep
    fun kGammaKeyCount(index: Int) =
        mta_responses[index].kGammaKeyCount()

    @Keep
    fun kXKey(index: Int, proofIndex: Int) =
        mta_responses[index].kXKey(proofIndex)

    @Keep
    fun kXKeyCount(index: Int) =
        mta_responses[index].kXKeyCount()

    @Keep
    fun mtaResponsesCount() = mta_responses.count()

    /**
     * Decodes the whole ack string, and throws IllegalArgumentException if it is not valid Base64.
     */
    @Keep
    fun serializedAck(): ByteArray = Base64.getDecoder().decode(ack)

    @Keep
    fun serializedGAMMA(index: Int): ByteArray? =
        mta_responses[index].serializedGAMMA()

    @Keep
    fun serializedGammaProof(index: Int, key: String) =
        mta_responses[index].serializedGammaProof(key)

    @Keep
    fun serializedKGammaCommitment(index: Int, key: String) =
        mta_responses[index].serializedKGammaCommitment(key)

    @Keep
    fun serializedKGammaMessage(index: Int, key: String) =
        mta_responses[index].serializedKGammaMessage(key)

    @Keep
    fun serializedKGammaProof(index: Int, key: String) =
        mta_responses[index].serializedKGammaProof(key)

    @Keep
    fun serializedKXCommitment(index: Int, key: String) =
        mta_responses[index].serializedKXCommitment(key)

    @Keep
    fun serializedKXMessage(index: Int, key: String) =
        mta_responses[index].serializedKXMessage(key)

    @Keep
    fun serializedKXProof(index: Int, key: String) =
        mta_responses[index].serializedKXProof(key)

}
