/*
 * Gson body carrying a single id under the JSON key id.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class IdBody internal constructor(
    @SerializedName("id")
    val id: String
)
