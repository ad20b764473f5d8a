/*
 * Pairs a player id with a csr string, serialized under the JSON keys "playerId" and "csr".
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PlayerBody(

    @SerializedName("playerId")
    val playerId: String,

    @SerializedName("csr")
    val csr: String,
)
