/*
 * Describes this client to the server with its SDK version, MPC protocol version and physical
 * device id, all filled by default at construction.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.client.mpcwrapper.models.MPC_PROTOCOL_VERSION
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.main.SettingsRepo
import com.google.gson.annotations.SerializedName

/**
 * Defaults run on every construction that omits them, so each call reaches SettingsRepo, passing
 * ".", and the MultiDeviceManager singleton.
 */
@Keep
data class ClientVersionBody(
        @SerializedName("sdkVersion")
        val sdkVersion: String = SettingsRepo().getVersionString("."),
        @SerializedName("mpcVersion")
        val mpcVersion: Long = MPC_PROTOCOL_VERSION,
        @SerializedName("physicalDeviceId")
        val physicalDeviceId: String = MultiDeviceManager.getInstance().physicalDeviceId()
) {
}
