/*
 * Gson-mapped triple of commitment, message and proof strings with value equality over all three.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class CMPK(
    @SerializedName("commitment")
    val commitment: String = "",
    @SerializedName("message")
    val message: String = "",
    @SerializedName("proof")
    val proof: String = ""
) {
    /**
     * Equality and hashCode both use all three strings in the same order, so equal instances hash
     * alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CMPK) return false
        return !(commitment != other.commitment ||
                message != other.message ||
                proof != other.proof)

    }

    override fun hashCode(): Int {
        var result = commitment.hashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + proof.hashCode()
        return result
    }
}
