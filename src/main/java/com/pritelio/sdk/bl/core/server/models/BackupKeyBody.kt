/*
 * Gson body holding a list of MPC key bodies, empty by default, plus an optional passphraseId.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class BackupKeyBody(
  @SerializedName("keys") val keys: ArrayList<MPCBody> = ArrayList(),
  @SerializedName("passphraseId") val passphraseId: String? = null)
