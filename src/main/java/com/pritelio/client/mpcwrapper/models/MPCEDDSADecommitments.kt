/*
 * Holds a key id and the list under JSON key "Rs", and converts each entry to bytes in its
 * original order.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

@Keep
data class MPCEDDSADecommitments(@SerializedName("Rs") val rs: ArrayList<String> = ArrayList(),
                                 @SerializedName("keyid") var keyId: String = ""){

    @Keep
    fun toSerializedData(): Array<ByteArray>{
        val list = mutableListOf<ByteArray>()
        rs.forEach { r ->
            list.add(r.fromHexToBinaryArray())
        }

        return list.toTypedArray()
    }

    @Keep
    fun isValid(): Boolean {
        // Only checks that the list has entries, so blank strings inside it still pass.
        return rs.isNotEmpty()
    }
}
