/*
 * Gson-mapped message holding base64 strings in sis with a transaction id and key id; callers read
 * sisCount and decode each entry by index with serializedSis.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.Base64

@Keep
data class CMPGetSignature(
    @SerializedName("sis")
    val sis: Array<String> = emptyArray(),
    @SerializedName("txid")
    val txId: String = "",
    @SerializedName("keyid")
    var keyId: String = ""
) {
    /**
     * Requires at least one sis entry and a non-blank txId.
     */
    fun isValid(): Boolean =
        !((sis.isEmpty()) or (txId.isBlank()))

    @Keep
    fun sisCount() =
        sis.size

    @Keep
    fun serializedSis(i: Int) =
        Base64.getDecoder().decode(sis[i])!!

    /**
     * keyId is excluded from equality, matching hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CMPGetSignature

        if (!sis.contentEquals(other.sis)) return false
        if (txId != other.txId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sis.contentHashCode()
        result = 31 * result + txId.hashCode()
        return result
    }
}
