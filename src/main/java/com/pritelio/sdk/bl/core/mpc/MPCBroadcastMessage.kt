/*
 * Gson model wrapping a payload response, where ack defaults to true and poll defaults to false.
 */
package com.pritelio.sdk.bl.core.mpc

import com.google.gson.annotations.SerializedName

data class MPCBroadcastMessage(
    @SerializedName("msg")
    val msg: PayloadResponse,
    @SerializedName("ack")
    val ack: Boolean = true,
    @SerializedName("poll")
    val poll: Boolean = false,
)
