/*
 * Carries a list of algorithm names and a request id, serialized under the keys "algorithms" and
 * "requestId".
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ProvisionAddDeviceSetupRequestBody(
    @SerializedName("algorithms")
    val algorithms: ArrayList<String>,
    @SerializedName("requestId")
    val requestId: String,
)
