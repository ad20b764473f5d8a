/*
 * Wraps an array of MPCCommitment items and a key id read from JSON, with equality defined on the
 * array's contents.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class MPCEDDSACommitment(@SerializedName("commitments") val commitments: Array<MPCCommitment> = arrayOf(),
                              @SerializedName("keyid") var keyId: String = "") {

    /**
     * A data class compares array properties by reference, so this override uses contentEquals to
     * compare the elements one by one.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MPCEDDSACommitment

        if (!commitments.contentEquals(other.commitments)) return false
        if (keyId != other.keyId) return false

        return true
    }

    /**
     * Hashes the array contents to match equals, so two equal objects always get the same hash
     * code.
     */
    override fun hashCode(): Int {
        var result = commitments.contentHashCode()
        result = 31 * result + keyId.hashCode()
        return result
    }

    fun getCommits(): Array<MPCCommitment> {
        return commitments
    }

    fun isValid(): Boolean {
        return commitments.isNotEmpty()
    }

}
