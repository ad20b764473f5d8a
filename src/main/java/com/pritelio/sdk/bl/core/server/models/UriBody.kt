/*
 * JSON body that sends a single string under the uri key.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class UriBody(
    @SerializedName("uri")
    val uri: String
)
