/*
 * Holds one key summary from a server reply, mapped from JSON by Gson, with a check for an
 * all-default entry.
 */
package com.pritelio.sdk.bl.core.server.models

import com.google.gson.annotations.SerializedName

data class GetAllKeysResponse(
    @SerializedName("keyId") val keyId: String = "",
    @SerializedName("publicKey") val publicKey: String = "",
    @SerializedName("algorithm") val algorithm: String? = null,
    @SerializedName("confirmed") val confirmed: Boolean? = false
) {
    /**
     * True only when all four fields equal their defaults, so a confirmed of null counts as
     * non-empty.
     */
    fun isEmpty() : Boolean {
        return this == GetAllKeysResponse()
    }
}
