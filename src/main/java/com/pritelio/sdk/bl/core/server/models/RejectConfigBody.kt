/*
 * Holds a request id, a transaction-authorization flag and a request type; reason defaults to
 * null, which Gson leaves out of the JSON unless that Gson serializes nulls.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class RejectConfigBody(
    @SerializedName("requestId")
    val requestId: String,
    @SerializedName("isTxAuthorization")
    val isTxAuthorization: Boolean,
    @SerializedName("requestType")
    val requestType: String,
    @SerializedName("reason")
    val reason: String? = null
)
