/*
 * Reads one "requestId" string from JSON and, unlike the other models, has no @Keep.
 */
package com.pritelio.sdk.bl.core.server.models

import com.google.gson.annotations.SerializedName

data class RequestAddDeviceSetupResponse(
    @SerializedName("requestId")
    val requestId: String
)
