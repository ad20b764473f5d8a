/*
 * Data that TakeoverRequestBody.sign serializes to JSON and signs: a PEM public key and a mutable
 * expiration timestamp.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class TakeoverPayload(
    @SerializedName("publicKeyPem")
    val publicKeyPem: String,
    @SerializedName("expirationTimestamp")
    var expirationTimestamp: Long
)
