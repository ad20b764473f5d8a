/*
 * Gson body that pairs a transaction id with its signature, written under the keys txId and
 * signature.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class LedgerSignatureBody internal constructor(
    @SerializedName("txId")
    val txId: String,

    @SerializedName("signature")
    val signature: String
)
