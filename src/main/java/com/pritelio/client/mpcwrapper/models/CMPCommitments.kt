/*
 * Pairs a commitment with its key id as Gson-mapped data.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class CMPCommitments(
    @SerializedName("commitment")
    val commitment: MPCCommitment = MPCCommitment(),
    @SerializedName("keyid")
    var keyId: String = ""
) {

    /**
     * The result depends only on the commitment's isEmpty, and keyId is not checked, so a blank
     * key id still passes.
     */
    fun isValid(): Boolean {
        return !commitment.isEmpty() && !commitment.isEmpty()
    }

}
