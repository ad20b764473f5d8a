/*
 * Payload for the add-device call: the algorithms list, a request id and the source device id,
 * each under its @SerializedName key.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class MPCAddDeviceRequestBody internal constructor(
    @SerializedName("algorithms")
    val algorithms: ArrayList<String>,
    @SerializedName("requestId")
    val requestId: String,
    @SerializedName("srcDeviceId")
    val srcDeviceId: String
)
