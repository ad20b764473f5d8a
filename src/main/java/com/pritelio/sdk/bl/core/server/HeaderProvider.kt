package com.pritelio.sdk.bl.core.server

import android.content.Context

/**
 * Supplies what every request is tied to: the device id it is sent for and the context its
 * environment is read from.
 */
interface HeaderProvider {
	fun context(): Context

	fun deviceId(): String
}
