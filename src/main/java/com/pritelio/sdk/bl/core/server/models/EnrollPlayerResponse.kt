/*
 * Carries the enroll_player reply, a success flag and a cert string, each null when the JSON omits
 * it.
 */
package com.pritelio.sdk.bl.core.server.models

import com.google.gson.annotations.SerializedName

data class EnrollPlayerResponse(
    @SerializedName("success") val success: Boolean? = null,
    @SerializedName("cert") val cert: String? = null
)
