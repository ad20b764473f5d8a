/*
 * Kept body that sends a signature with its request id and key id, plus a
 * transaction-authorization flag; every field must be supplied.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ConfigSignatureBody(
    @SerializedName("requestId")
    val requestId: String,
    @SerializedName("keyId")
    val keyId: String,
    @SerializedName("signature")
    val signature: String,
    @SerializedName("isTxAuthorization")
    val isTxAuthorization: Boolean
)
