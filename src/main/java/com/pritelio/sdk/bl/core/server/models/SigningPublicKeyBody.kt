/*
 * Gson model of a key id, a public key string and an integer algorithm code, each under a
 * same-named JSON key.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class SigningPublicKeyBody(
    @SerializedName("keyId")
    val keyId: String,
    @SerializedName("publicKey")
    val publicKey: String,
    @SerializedName("algorithm")
    val algorithm: Int
)
