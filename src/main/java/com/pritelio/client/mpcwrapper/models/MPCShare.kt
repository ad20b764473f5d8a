/*
 * Gson model for one share, holding keyid, proof and share strings; keyId is mutable so
 * MPCRecipientShare can set it from its map key, and both helpers convert again on every call.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

@Keep
data class MPCShare (
    @SerializedName("keyid")
    var keyId: String = "",

    @SerializedName("proof")
    val proof: String = "",

    @SerializedName("share")
    val share: String = ""
) {
    fun serializedProof(): ByteArray {
        return proof.fromHexToBinaryArray()
    }

    fun serializedShare(): ByteArray {
        return share.fromHexToBinaryArray()
    }
}
