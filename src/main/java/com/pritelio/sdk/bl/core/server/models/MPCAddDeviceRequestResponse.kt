/*
 * Reply to the add-device call; status stays null when the JSON lacks that key.
 */
package com.pritelio.sdk.bl.core.server.models

import com.google.gson.annotations.SerializedName

internal data class MPCAddDeviceRequestResponse(@SerializedName("status") val status: HashMap<String, String>? = null)
