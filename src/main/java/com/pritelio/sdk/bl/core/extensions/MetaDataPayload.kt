/*
 * Gson model that accepts two JSON layouts for metadata and its signatures and exposes whichever
 * one is present.
 */
package com.pritelio.sdk.bl.core.extensions

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class MetaDataPayload(
    @SerializedName("metaData")
    private val metaData: String = "",
    @SerializedName("metaDataSignatures")
    private val metaDataSignatures: ArrayList<MetadataSignature> = arrayListOf(),
    @SerializedName("metadata")
    private val metadataSignature: HasMetaDataSignature? = null
) {
    /**
     * Non-blank top-level metaData wins; otherwise the nested object's txMetaData is used.
     */
    val metadata: String?
        get() = if (!this.metaData.isNullOrBlank()) this.metaData else this.metadataSignature?.txMetaData

    /**
     * When the nested object exists, its list is used even if metaDataSignatures is also filled.
     */
    val signature: ArrayList<MetadataSignature>?
        get() = if (this.metadataSignature != null) this.metadataSignature.metadataSignatures else this.metaDataSignatures
}
