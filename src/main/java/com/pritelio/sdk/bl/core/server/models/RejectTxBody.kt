/*
 * Has the same single "txId" field as RejectLedgerBody, declared as a separate type.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class RejectTxBody(
    @SerializedName("txId")
    val txId: String
)
