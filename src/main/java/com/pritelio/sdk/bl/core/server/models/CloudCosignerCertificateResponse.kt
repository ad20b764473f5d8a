/*
 * Gson-mapped reply pairing a cosigner's player id with its certificate, both nullable and null by
 * default.
 */
package com.pritelio.sdk.bl.core.server.models

import com.google.gson.annotations.SerializedName

data class CloudCosignerCertificateResponse(
    @SerializedName("playerId")
    val playerId: String? = null,
    @SerializedName("cert")
    val cert: String? = null
)
