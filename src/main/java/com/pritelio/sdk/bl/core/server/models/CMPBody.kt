/*
 * Serialized body of three strings (key, auxiliary keys, metadata), each defaulting to empty;
 * @Keep stops shrinking from removing or renaming it.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class CMPBody(
    @SerializedName("key")
    val key: String = "",
    @SerializedName("auxiliaryKeys")
    val auxiliaryKeys: String = "",
    @SerializedName("metadata")
    val metadata: String = ""
)
