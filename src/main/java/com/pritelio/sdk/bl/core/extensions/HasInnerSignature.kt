/*
 * Gson model that reads only a signature field, which stays null when absent.
 */
package com.pritelio.sdk.bl.core.extensions

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class HasInnerSignature(
    @SerializedName("signature")
    val signature: String? = null
)
