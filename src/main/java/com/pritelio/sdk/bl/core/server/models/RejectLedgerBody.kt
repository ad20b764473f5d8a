/*
 * Holds a single transaction id, serialized under the key "txId".
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class RejectLedgerBody(
    @SerializedName("txId")
    val txId: String
)
