/*
 * Reply to the MPC setup call, holding a string-to-string status map.
 */
package com.pritelio.sdk.bl.core.server.models

import com.google.gson.annotations.SerializedName

internal data class MPCSetupRequestResponse(@SerializedName("status") val status: HashMap<String, String>)
