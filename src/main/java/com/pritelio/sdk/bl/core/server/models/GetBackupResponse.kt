/*
 * Holds a backup reply, with backup and passphrase ids plus a list of EncryptedKeyResponse
 * entries, each left null when the JSON omits it.
 */
package com.pritelio.sdk.bl.core.server.models

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

data class GetBackupResponse(
    @SerializedName("backupId") val backupId: String? = null,
    @SerializedName("passphraseId") val passphraseId: String? = null,
    @SerializedName("keys") val keys: ArrayList<EncryptedKeyResponse>? = null
)
