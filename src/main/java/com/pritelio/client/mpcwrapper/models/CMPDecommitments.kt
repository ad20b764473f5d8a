/*
 * Wraps a decommitment with its key id and ack string. Validity comes from the inner decommitment
 * alone. Each serialized accessor turns one string field into bytes through fromHexToBinaryArray.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

@Keep
data class CMPDecommitments(
    @SerializedName("keyid")
    var keyId: String = "",
    @SerializedName("decommitment")
    val decommitment: CMPDecommitment = CMPDecommitment(),
    @SerializedName("ack")
    val ack: String = ""
) {

    /**
     * Only the inner decommitment's five fields count here, so keyId and ack may be blank and this
     * still returns true.
     */
    fun isValid(): Boolean {
        return decommitment.isValid()
    }

    /**
     * Converts ack the same way the decommitment accessors below convert their fields, and
     * malformed input is handled however fromHexToBinaryArray handles it.
     */
    @Keep
    fun serializedAck(): ByteArray {
        return ack.fromHexToBinaryArray()
    }

    @Keep
    fun serializedPaillierPublicKey(): ByteArray {
        return decommitment.paillier_public_key.fromHexToBinaryArray()
    }

    @Keep
    fun serializedR(): ByteArray {
        return decommitment.R.fromHexToBinaryArray()
    }

    @Keep
    fun serializedRingPedersenPublicKey(): ByteArray {
        return decommitment.ring_pedersen_public_key.fromHexToBinaryArray()
    }

    @Keep
    fun serializedSeed(): ByteArray {
        return decommitment.seed.fromHexToBinaryArray()
    }

    @Keep
    fun serializedX(): ByteArray {
        return decommitment.X.fromHexToBinaryArray()
    }

}
