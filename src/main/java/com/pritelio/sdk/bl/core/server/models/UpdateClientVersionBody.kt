/*
 * JSON body holding a devices map from string keys to Long values.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class UpdateClientVersionBody(
    @SerializedName("devices")
    val devices: HashMap<String, Long>
)
