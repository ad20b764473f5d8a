/*
 * Gson body carrying only a transaction id under the JSON key txId.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class MPCMessageRequestBody internal constructor(
    @SerializedName("txId")
    val txId: String
)
