/*
 * Pairs a key id with one delta string from JSON; serializedDelta converts that string with
 * fromHexToBinaryArray without first checking it for emptiness.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

@Keep
data class MPCDelta(@SerializedName("keyid") val keyId: String = "",
                    @SerializedName("delta") val delta: String = "") {

    @Keep
    fun serializedDelta() = delta.fromHexToBinaryArray()
}
