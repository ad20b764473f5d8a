package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep

import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

/*
* This is a data object to store and transport the Ack data.
* ack [String] Is the mandator data member.
* The string format is serialized binary data in hexadecimal format (Big Edian).
* */
@Keep
data class MPCAck(
    // The string format is serialized binary data in hexadecimal format (Big Edian).
    @SerializedName("ack")
    val ack: String = "",

    // keyid Is optional.
    // It may NOT be set when creating a blank ack.
    @SerializedName("keyid")
    val keyId: String = "",

    // algorithm Is optional.
    // It may NOT be set when creating a blank ack.
    @SerializedName("algorithm")
    val algorithm: Int = 0,
) {

    /**
     * Only ack is decoded; keyId and algorithm never become part of the bytes.
     */
    fun toSeralizedData(): ByteArray {
        return ack.fromHexToBinaryArray()
    }

}
