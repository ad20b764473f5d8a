/*
 * Gson model mapping arbitrary keys to values, plus txid and keyid; getPoints turns the string
 * list stored under one key into byte arrays.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.pritelio.logger.Logger
import com.google.gson.annotations.SerializedName

@Keep
data class MPCPoint
    (@SerializedName("txid") val txId: String = ""): HashMap<String, Any>() {
        @SerializedName("keyid")
        var keyId: String = ""

    @Keep
    fun getPoints(key: String): Array<ByteArray> {
        val points: MutableList<ByteArray> = ArrayList()

        try {
                val value = this[key] as ArrayList<String>
                for(point in value) {
                    points.add(point.fromHexToBinaryArray())
                }
        }
        catch (e: Exception) {
            Logger.w("could not find array of $key")
        }

        return points.toTypedArray()
    }
}
