/*
 * Gson-mapped request whose A, B, Z, commitment and message fields and proofs map values hold
 * base64 text; each serialized accessor decodes one of them to bytes on every call. The class is
 * also java.io.Serializable, so any added field must be serializable too.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Base64
import java.util.HashMap

@Keep
data class CMPMTARequest(
    @SerializedName("A")
    val A: String = "", // base64
    @SerializedName("B")
    val B: String = "", // base64
    @SerializedName("Z")
    val Z: String = "", // base64
    @SerializedName("commitment")
    val commitment: String = "", // base64
    @SerializedName("message")
    val message: String = "", // base64
    @SerializedName("proofs")
    val proofs: HashMap<String, String> = HashMap()
) : Serializable {
    /**
     * Decoding is redone per call with the basic decoder, and malformed base64 throws
     * IllegalArgumentException.
     */
    fun serializedA() =
        Base64.getDecoder().decode(A)!!

    fun serializedB() =
        Base64.getDecoder().decode(B)!!

    fun serializedZ() =
        Base64.getDecoder().decode(Z)!!

    fun serializedCommitment() =
        Base64.getDecoder().decode(commitment)!!

    fun serializedMessage() =
        Base64.getDecoder().decode(message)!!

    /**
     * A key absent from proofs makes the inner !! throw NullPointerException before any decoding,
     * so check proofs.containsKey first when the key may be missing.
     */
    fun serializedProof(key: String) =
        Base64.getDecoder().decode(proofs[key]!!)!!

    /**
     * Equality covers all six fields, and hashCode folds the same six with factor 31, so equal
     * requests hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CMPMTARequest) return false

        return !(A != other.A ||
                B != other.B ||
                Z != other.Z ||
                commitment != other.commitment ||
                message != other.message ||
                proofs != other.proofs)
    }

    override fun hashCode(): Int {
        var result = A.hashCode()
        result = 31 * result + B.hashCode()
        result = 31 * result + Z.hashCode()
        result = 31 * result + commitment.hashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + proofs.hashCode()
        return result
    }
}
