/*
 * Gson-serializable record pairing an id and a type with a signature string; @Keep stops shrinkers
 * from removing it.
 */
package com.pritelio.sdk.bl.core.extensions

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class MetadataSignature(
    @SerializedName("id")
    val id: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("signature")
    val signature: String,
)
