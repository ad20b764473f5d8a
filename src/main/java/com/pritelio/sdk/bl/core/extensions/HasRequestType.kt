/*
 * Gson model that reads requestType, or phase as a fallback key, defaulting to an empty string.
 */
package com.pritelio.sdk.bl.core.extensions

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class HasRequestType(
    @SerializedName(value = "requestType", alternate = ["phase"])
    val requestType: String = ""
)
