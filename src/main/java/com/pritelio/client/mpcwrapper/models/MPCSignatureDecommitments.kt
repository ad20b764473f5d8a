/*
 * Carries the decommitments of a signing round, a hex ack string and a key id that is copied into
 * each decommitment when set. Callers check isValid, then read the gamma and w proofs as byte
 * arrays in list order, plus the ack decoded to binary.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep

import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

@Keep
data class MPCSignatureDecommitments(
    @SerializedName("decommitments") val decommitments: ArrayList<MPCDecommitment> = ArrayList(),
    //This value is the hex representation of binary data.
    @SerializedName("ack") val ack: String = ""
) {

    //Setting the key id also propagates it to every decommitment
    @SerializedName("keyid")
    var keyId: String = ""
        set(value) {
            field = value
            decommitments.forEach { decommitment ->
                decommitment.keyId = value
            }
        }
    fun isValid(): Boolean {
        var isValid = true

        // Returns true for an empty list. Any empty decommitment makes the result false.
        for (decommitment: MPCDecommitment in decommitments) {
            isValid = isValid && !decommitment.isEmpty()
        }
        return isValid
    }

    fun serializedGammaProof(): Array<ByteArray> {
        // Entry i comes from decommitments[i], so the gamma and w arrays line up index by index.
        return decommitments.map { it.serializedGammaProof() }.toTypedArray()
    }

    fun serializedWProof(): Array<ByteArray> {
        return decommitments.map { it.serializedWProof() }.toTypedArray()
    }

    fun serializedAck(): ByteArray {
        // The hex ack is decoded again on each call; the result is not cached.
        return ack.fromHexToBinaryArray()
    }
}
