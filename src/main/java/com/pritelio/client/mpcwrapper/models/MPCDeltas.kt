/*
 * Holds a key id and a list of delta strings from JSON, checks the entries, and converts every
 * entry to bytes in list order.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

@Keep
data class MPCDeltas(@SerializedName("keyid") var keyId: String = "",
                     @SerializedName("deltas") val deltas: ArrayList<String> = ArrayList()) {

    fun isValid(): Boolean {
        // An empty list passes, since only a blank entry makes this false.
        for (delta in deltas) {
            if (delta.isEmpty()) return false
        }

        return true
    }

    // decode each hex delta into raw bytes
    @Keep
    fun serializedDeltas(): Array<ByteArray> {
        val list = mutableListOf<ByteArray>()
        deltas.forEach { delta ->
            list.add(delta.fromHexToBinaryArray())
        }

        return list.toTypedArray()
    }
}
