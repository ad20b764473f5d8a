/*
 * Gson-serialized payload pairing a device id with an environment string, both empty by default.
 */
package com.pritelio.sdk.bl.useraction

import com.google.gson.annotations.SerializedName

data class EnvironmentData(
    @SerializedName("deviceId")
    val deviceId: String = "",
    @SerializedName("env")
    val env: String = ""
)
