/*
 * Gson model of a takeover reply: a requestId and a list of GetAllKeysResponse entries.
 */
package com.pritelio.sdk.bl.core.server.models

import com.google.gson.annotations.SerializedName

data class TakeoverResponse(
    @SerializedName("requestId")
    val requestId: String,
    @SerializedName("keys")
    val keys: ArrayList<GetAllKeysResponse> = arrayListOf()
)
