/*
 * Holds a transaction's validation data as a list of loosely typed maps and reads hex strings from
 * them by position and key, returning them as byte arrays. A key is a dotted path, and the nested
 * level is cast to Gson's LinkedTreeMap. A failed lookup is logged and gives an empty array
 * instead of throwing.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.pritelio.logger.Logger
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap

@Keep
data class MPCValidationData (
    @SerializedName("txid") val txId : String = "",
    @SerializedName("validation_data") val validationData: ArrayList<HashMap<String, Any>> = arrayListOf()
) {

    /**
     * Declared outside the constructor, so it takes no part in the data class's equals, hashCode,
     * copy or toString.
     */
    @SerializedName("keyid") var keyId : String = ""

    @Keep
    fun getSerializedData(position: Int, key: String) : ByteArray {
        // An out-of-range position, a missing key (null cast to String) or a first level that is
        // not a map all throw and reach the catch below.
        return try {
            val validation = validationData[position]
            val paths = key.split(".")
            when(paths.size) {
                0 -> arrayOf<Byte>().toByteArray()
                1 -> {
                    val data = validation.get(key) as String
                    data.fromHexToBinaryArray()
                }
                else -> {
                    // Only the first two segments are read: "a.b.c" reads validation["a"]["b"] and
                    // ignores "c".
                    val first = paths[0]
                    val second = paths[1]
                    val hashMap = validation.get(first) as LinkedTreeMap<String, Any>
                    val data = hashMap.get(second) as String
                    data.fromHexToBinaryArray()
                }
            }
        } catch (e: Exception) {
            Logger.w("unable to get validation data for key: $key")
            return arrayOf<Byte>().toByteArray()
        }
    }

    fun count(): Int {
        return validationData.count()
    }

    fun isValid() : Boolean {
        // Checks only that the list is non-empty, not what its maps contain.
        return validationData.size > 0
    }
}
