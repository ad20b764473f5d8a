/*
 * Payload for the MPC setup call, listing the algorithms under the key algorithms.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class MPCSetupRequestBody internal constructor(
    @SerializedName("algorithms")
    val algorithms: ArrayList<String>
)
