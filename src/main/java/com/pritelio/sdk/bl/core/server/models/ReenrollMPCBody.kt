/*
 * Holds the algorithms as integers, serialized as the "algorithms" JSON array.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ReenrollMPCBody(
    @SerializedName("algorithms")
    val algorithms: ArrayList<Int>
)
