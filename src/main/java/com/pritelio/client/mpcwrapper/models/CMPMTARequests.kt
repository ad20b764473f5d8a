/*
 * Holds a batch of MTA requests for one transaction, mapped to JSON through Gson field names, and
 * exposes each request's parts through flat index-based getters. Callers pick a request by its
 * position in mta_requests and, for proofs, a key got by position from proofKey. mtaRequestCount
 * and proofKeyCount give the bounds, and an index out of range throws.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class CMPMTARequests(
    @SerializedName("mta_requests")
    val mta_requests: Array<CMPMTARequest> = arrayOf(),
    @SerializedName("txid")
    val txId: String = "",
    @SerializedName("keyid")
    var keyId: String = ""
) {

    // keyId is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CMPMTARequests

        // Kotlin compares arrays by reference, so contentEquals is needed for two decoded copies
        // with the same elements to count as equal.
        if (!mta_requests.contentEquals(other.mta_requests)) return false
        if (txId != other.txId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = mta_requests.contentHashCode()
        result = 31 * result + txId.hashCode()
        return result
    }

    fun isValid(): Boolean {
        return mta_requests.isNotEmpty() && txId.isNotBlank()
    }

    @Keep
    fun mtaRequestCount() = mta_requests.count()

    @Keep
    fun proofKey(index: Int, proofIndex: Int) =
        mta_requests[index].proofs.keys.toList()[proofIndex]

    @Keep
    fun proofKeyCount(index: Int) = mta_requests[index].proofs.keys.count()

    @Keep
    fun serializedA(index: Int) = mta_requests[index].serializedA()

    @Keep
    fun serializedB(index: Int) = mta_requests[index].serializedB()

    @Keep
    fun serializedCommitment(index: Int) = mta_requests[index].serializedCommitment()

    @Keep
    fun serializedMessage(index: Int) = mta_requests[index].serializedMessage()

    @Keep
    fun serializedProof(index: Int, key: String) = mta_requests[index].serializedProof(key)

    @Keep
    fun serializedZ(index: Int) = mta_requests[index].serializedZ()

}
