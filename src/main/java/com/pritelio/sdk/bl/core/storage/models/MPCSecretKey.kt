/*
 * Holds one key's identifier with secret and auxiliary byte arrays, read by Gson from the keyId,
 * value and auxiliaryKey names, with equality and hashing that compare the arrays by their bytes.
 */
package com.pritelio.sdk.bl.core.storage.models

import android.annotation.SuppressLint
import com.google.gson.annotations.SerializedName

data class MPCSecretKey(
    @SerializedName("keyId")
    var keyId: String = "",
    @SerializedName("value")
    var secret: ByteArray? = byteArrayOf(),
    @SerializedName("auxiliaryKey")
    val auxiliaryKey: ByteArray? = byteArrayOf()
) {

    @SuppressLint("UsingNotNullOperator")
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MPCSecretKey

        if (keyId != other.keyId) return false
        // contentEquals on nullable arrays treats two nulls as equal, but a null and an empty
        // array differ.
        if (!secret.contentEquals(other.secret)) return false
        if (!auxiliaryKey.contentEquals(other.auxiliaryKey)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = keyId.hashCode()
        // A null array adds 0, which agrees with equals.
        result = 31 * result + (secret?.contentHashCode() ?: 0)
        result = 31 * result + (auxiliaryKey?.contentHashCode() ?: 0)
        return result
    }
}
