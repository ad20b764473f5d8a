/*
 * JSON body that carries one string of log data under the data key.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class UploadLogsRequestBody(
    @SerializedName("data")
    val data: String
)
