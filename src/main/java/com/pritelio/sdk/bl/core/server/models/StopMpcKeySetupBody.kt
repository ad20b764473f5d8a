/*
 * Gson param body holding one key id under "keyId" for StopMpcKeySetupRequest.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class StopMpcKeySetupBody(
    @SerializedName("keyId")
    val keyId: String
)
