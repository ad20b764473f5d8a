/*
 * JSON body that sends a secret string together with an otp string.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class VirtualOtpBody(
    @SerializedName("secret")
    val secret: String,
    @SerializedName("otp")
    val otp: String
)
