/*
 * Holds a map of named secret byte arrays, an enroll key array and a map of auxiliary arrays,
 * mapped by Gson to the listed JSON names. equals and hashCode compare the secret map and the
 * enroll key by their bytes. nullify passes each secret array and the enroll key to the imported
 * nullify, then empties the secret map.
 */
package com.pritelio.sdk.bl.core.storage.models

import android.annotation.SuppressLint
import com.pritelio.client.preferences.base.nullify
import com.google.gson.annotations.SerializedName

data class MPCSecretKeys(
    @SerializedName("mpcSecretKeys")
    var mpcSecretKeys: HashMap<String, ByteArray> = hashMapOf(),
    @SerializedName("enrollPlayerKey")
    var enrollPlayerKey: ByteArray = byteArrayOf(),
    @SerializedName("auxiliaryKeys")
    val auxiliaryKeys: HashMap<String, ByteArray> = hashMapOf()
) {

    companion object {
        const val KeyId = "MPCSecret"
    }

    @SuppressLint("UsingNotNullOperator")
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MPCSecretKeys

        // Key bytes are compared by content, not by array reference.
        if (mpcSecretKeys.mapValues { it.value.toList() } != other.mpcSecretKeys.mapValues { it.value.toList() }) return false
        if (!enrollPlayerKey.contentEquals(other.enrollPlayerKey)) return false

        return true
    }

    override fun hashCode(): Int {
        // Converting each value to a List gives it a structural hashCode, so equal byte contents
        // hash alike, matching equals.
        var result = mpcSecretKeys.mapValues { it.value.toList() }.hashCode()
        result = 31 * result + enrollPlayerKey.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "MPCSecretKeys(mpcSecretKeys=$mpcSecretKeys, enrollPlayerKey=${
            enrollPlayerKey.contentToString()
        }, auxiliaryKeys=$auxiliaryKeys)"
    }

    fun nullify() {
        mpcSecretKeys.forEach { (_, value) -> value.nullify() }
        mpcSecretKeys.clear()
        enrollPlayerKey.nullify()
    }
}
