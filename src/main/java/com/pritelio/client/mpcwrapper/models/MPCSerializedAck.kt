/*
 * Gson model pairing an ack byte array with its keyid, with equality and hashing based on the
 * array's contents.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class MPCSerializedAck(
    @SerializedName("ack")
    val ack: ByteArray = ByteArray(0),

    @SerializedName("keyid")
    val keyId: String = ""
) {
    /**
     * Written by hand because the generated data-class equals compares a ByteArray by reference;
     * here two acks with equal bytes and an equal keyId are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MPCSerializedAck

        if (!ack.contentEquals(other.ack)) return false
        if (keyId != other.keyId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = ack.contentHashCode()
        result = 31 * result + keyId.hashCode()
        return result
    }
}
