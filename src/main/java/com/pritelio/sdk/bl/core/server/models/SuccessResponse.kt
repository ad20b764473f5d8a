/*
 * Gson model of a "success" flag, which is null when the JSON omits that key.
 */
package com.pritelio.sdk.bl.core.server.models

import com.google.gson.annotations.SerializedName

data class SuccessResponse(
    @SerializedName("success") val success: Boolean? = null
)
