/*
 * Gson body holding an optional requestId; @Keep stops code shrinking from removing or renaming
 * it.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AddDeviceSetupRequestsBody(
  @SerializedName("requestId") val requestId: String? = null)
