/*
 * Holds a key id and the list under JSON key "si", and converts each entry with
 * fromHexToBinaryArray into an array of the same length and order.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

@Keep
data class MPCEDDSASi(@SerializedName("si") val si: ArrayList<String> = ArrayList(),
                      @SerializedName("keyid") var keyId: String = ""){

    @Keep
    fun toSerializedData(): Array<ByteArray>{
        val list = mutableListOf<ByteArray>()
        si.forEach { siData ->
            list.add(siData.fromHexToBinaryArray())
        }

        return list.toTypedArray()
    }

    fun isValid(): Boolean {
        // Blank entries are not rejected here.
        return si.isNotEmpty()
    }
}
