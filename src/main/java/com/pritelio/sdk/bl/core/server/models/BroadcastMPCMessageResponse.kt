/*
 * Gson-mapped reply to an MPC broadcast with a success flag and an MPC message, both nullable and
 * null by default.
 */
package com.pritelio.sdk.bl.core.server.models

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.google.gson.annotations.SerializedName

data class BroadcastMPCMessageResponse(
    @SerializedName("success")
    val success: Boolean? = null,
    @SerializedName("response")
    val response: MPCMessage? = null

)
