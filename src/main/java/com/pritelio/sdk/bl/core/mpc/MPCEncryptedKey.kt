/*
 * Gson model holding an encrypted key string, its cipher algorithm name (defaulting to the AES-GCM
 * block mode's name) and an optional IV.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.sdk.bl.core.server.models.BlockMode
import com.google.gson.annotations.SerializedName

data class MPCEncryptedKey(
    @SerializedName("encryptedKey")
    val encryptedKey: String,
    @SerializedName("encryptionAlgorithm")
    val encryptionAlgorithm: String = BlockMode.AES_GCM.algorithm,
    @SerializedName("iv")
    val iv: String? = null,
)
