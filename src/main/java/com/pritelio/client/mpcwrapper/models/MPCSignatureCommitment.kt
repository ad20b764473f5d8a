/*
 * Holds one signing commitment pair, gamma and w, tagged with a key id and mapped from JSON by
 * Gson names. Each proof getter returns the serialized bytes of one commitment.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class MPCSignatureCommitment(
    @SerializedName("keyid") var keyId: String = "",
    @SerializedName("gamma_commitments") val gammaCommitments: MPCCommitment = MPCCommitment(),
    @SerializedName("w_commitments") val w_commitments: MPCCommitment = MPCCommitment()
) {
    @Keep
    fun getGammaProof(): ByteArray {
        return gammaCommitments.toSeralizedData()
    }

    @Keep
    fun getWProof(): ByteArray {
        return w_commitments.toSeralizedData()
    }

    fun isValid(): Boolean {
        // Both commitments must be non-empty. If either side is empty, the whole commitment counts
        // as invalid.
        return !gammaCommitments.isEmpty() && !w_commitments.isEmpty()
    }
}
