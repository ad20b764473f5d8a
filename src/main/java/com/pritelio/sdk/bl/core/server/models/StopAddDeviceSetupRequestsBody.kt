/*
 * Gson param body for stop_add_device_setup holding one request id under "requestId".
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class StopAddDeviceSetupRequestsBody(
    @SerializedName("requestId")
    val requestId: String
)
