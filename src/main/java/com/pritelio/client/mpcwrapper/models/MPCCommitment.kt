package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep

import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

/*
* This is a data object to store and transport the Commitment data.
* commitment [String] Is the mandator data member.
* Salt [String] Is the mandator data member.
* The string format is serialized binary data in hexadecimal format (Big Edian).
* */
@Keep
data class MPCCommitment(
    // The string format is serialized binary data in hexadecimal format (Big Edian).
    @SerializedName("commitment")
    val commitment: String = "",

    // SALT | Hexadecimal format string
    @SerializedName("salt")
    val salt: String = "",

    ) {

    /**
     * The check uses isEmpty rather than isBlank, so a whitespace-only commitment or salt counts
     * as present.
     */
    fun isEmpty(): Boolean = (this.commitment.isEmpty() || this.salt.isEmpty())

    // Salt bytes followed by commitment bytes.
    fun toSeralizedData(): ByteArray {

        // With n salt bytes and m commitment bytes, the result has n + m bytes and the salt sits
        // at offsets 0 to n-1.
        return this.salt.fromHexToBinaryArray() + this.commitment.fromHexToBinaryArray()
    }

}
