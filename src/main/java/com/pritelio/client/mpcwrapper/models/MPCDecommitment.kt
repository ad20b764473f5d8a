/*
 * Carries a key id and two proof strings from JSON, reports whether a proof is missing, and turns
 * each proof into bytes through fromHexToBinaryArray for callers that need raw data.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

@Keep
data class MPCDecommitment(@SerializedName("keyid") var keyId: String = "",
                           @SerializedName("gamma_proof")
                           val gammaProof: String = "",
                           @SerializedName("w_proof")
                           val wProof: String = "") {
    fun isEmpty(): Boolean {
        // keyId is not checked, so a record with both proofs but no key id does not count as
        // empty.
        return gammaProof.isEmpty() || wProof.isEmpty()
    }

    @Keep
    fun serializedGammaProof(): ByteArray {
        return gammaProof.fromHexToBinaryArray()
    }

    @Keep
    fun serializedWProof(): ByteArray {
        return wProof.fromHexToBinaryArray()
    }
}
