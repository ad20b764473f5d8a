/*
 * Gson model for signed metadata. It accepts the signature list under either key name and defaults
 * txMetaData to empty.
 */
package com.pritelio.sdk.bl.core.extensions

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class HasMetaDataSignature(
    @SerializedName(value = "metaDataSignatures", alternate = ["txMetaDataSignatures"])
    val metadataSignatures: ArrayList<MetadataSignature>? = arrayListOf(),

    @SerializedName("txMetaData")
    val txMetaData: String = "",
)
