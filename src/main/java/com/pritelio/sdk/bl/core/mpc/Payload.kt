/*
 * Gson-serialized body of a rejection, holding the key id and an optional transaction id and
 * reason.
 */
package com.pritelio.sdk.bl.core.mpc

import com.google.gson.annotations.SerializedName

data class Payload (
    @SerializedName("keyId")
    val keyId: String = "",
    @SerializedName("txId")
    val txId: String? = null,
    @SerializedName("reason")
    val reason: String? = null
)
