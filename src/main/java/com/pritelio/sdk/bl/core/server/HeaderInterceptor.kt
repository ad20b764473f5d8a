/*
 * Adds the SDK version joined with dots, the MPC protocol version, the physical device id and the
 * platform name to every request's headers; it always returns null and ignores deviceId and
 * timeoutCallback.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.client.mpcwrapper.models.MPC_PROTOCOL_VERSION
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.server.models.Request
import com.pritelio.sdk.bl.main.SettingsRepo

internal class HeaderInterceptor : Interceptor {
	override fun intercept(deviceId: String, request: Request, timeoutCallback: () -> Unit): String? = with (request.headers) {
		put("sdkVersion", SettingsRepo().getVersionString("."))
		put("mpcVersion", MPC_PROTOCOL_VERSION.toString())
		put("physicalDeviceId", MultiDeviceManager.instance.physicalDeviceId())
		put("platformType", "Android")
		null
	}
}
