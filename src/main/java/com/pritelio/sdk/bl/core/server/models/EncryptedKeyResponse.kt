/*
 * Holds one encrypted key entry from a server reply, with its fields mapped from JSON names by
 * Gson, and isEmpty reports whether every field still holds its default.
 */
package com.pritelio.sdk.bl.core.server.models

import com.pritelio.client.mpcwrapper.models.MPCPlayer
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

data class EncryptedKeyResponse(
    @SerializedName("encryptedKey") val encryptedKey: String? = null,
    @SerializedName("keyId") val keyId: String = "",
    @SerializedName("t") val t: Int = 0,
    @SerializedName("n") val n: Int = 0,
    @SerializedName("publicKey") val publicKey: String = "",
    @SerializedName("players") val players: ArrayList<MPCPlayer> = arrayListOf(),
    @SerializedName("algorithm") val algorithm: String? = null,
    @SerializedName("confirmed") val confirmed: Boolean? = false,
    @SerializedName("iv") val iv: String? = null,
    @SerializedName("encryptionAlgorithm") val encryptionAlgorithm: String? = null
) {

    /**
     * Data class equality compares every field, so even a confirmed of null instead of false or a
     * single player makes this return false.
     */
    fun isEmpty(): Boolean {
        return this == EncryptedKeyResponse()
    }
}
