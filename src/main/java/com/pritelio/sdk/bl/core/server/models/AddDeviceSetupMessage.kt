/*
 * Gson model of an add-device setup record, mapping each JSON key to the property of the same
 * name. When built in Kotlin, only dstDevice must be given; every other field defaults to null.
 */
package com.pritelio.sdk.bl.core.server.models

import com.pritelio.sdk.adddevice.AddDeviceSetupStatus
import com.google.gson.annotations.SerializedName

data class AddDeviceSetupMessage(
  @SerializedName("id") val id: String? = null,
  @SerializedName("walletId") val walletId: String? = null,
  @SerializedName("status") val status: AddDeviceSetupStatus? = null,
  @SerializedName("dstDevice") val dstDevice : String,
  @SerializedName("srcDevice") val srcDevice: String? = null,
  @SerializedName("algorithms") val algorithms: ArrayList<String>? = null,
  @SerializedName("newKeys") val newKeys: HashMap<String, String>? = null)
