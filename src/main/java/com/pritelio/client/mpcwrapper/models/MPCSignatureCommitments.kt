/*
 * Wraps an array of signature commitments with an id that is copied into every element whenever it
 * is set from Kotlin. Validity requires every element to pass its own check. Equality and hashing
 * go by array contents only.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class MPCSignatureCommitments(
    @SerializedName("commitments") val commitments: Array<MPCSignatureCommitment> = arrayOf()
) {

    //Setting the key id also propagates it to every commitment
    @SerializedName("txid")
    var keyId: String = ""
        set(value) {
            // Gson fills fields by reflection, so an id read from JSON is stored here without
            // running this copy loop.
            field = value
            commitments.forEach {
                it.keyId = value
            }
        }

    fun isValid(): Boolean {
        var isValid = true

        for (commitment: MPCSignatureCommitment in commitments) {
            // An empty array stays true. Once one commitment fails, the result stays false for the
            // rest of the loop.
            isValid = isValid && commitment.isValid()
        }
        return isValid
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MPCSignatureCommitments

        // Compares the arrays element by element using the data-class equals. keyId is not
        // compared, so wrappers that differ only in id are equal.
        if (!commitments.contentEquals(other.commitments)) return false

        return true
    }

    override fun hashCode(): Int {
        return commitments.contentHashCode()
    }
}
