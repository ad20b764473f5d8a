/*
 * Public Gson model of MPC key material holding a public key, key id, algorithm and encrypted
 * keys. Every field is nullable, and encryptedKeys starts as an empty list when the object is
 * built in Kotlin without one.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.mpc.MPCEncryptedKey
import com.google.gson.annotations.SerializedName

@Keep
data class MPCBody internal constructor(
    @SerializedName("publicKey")
    val publicKey: String? = null,
    @SerializedName("keyId")
    val keyId: String? = null,
    @SerializedName("encryptedKeys")
    val encryptedKeys: ArrayList<MPCEncryptedKey>? = arrayListOf(),
    @SerializedName("algorithm")
    val algorithm: String? = null
)
