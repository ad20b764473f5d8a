/*
 * Gson model carrying a mutable string list under the JSON key "names".
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class ServiceNames(
    @SerializedName("names")
    val names: MutableList<String>
)
