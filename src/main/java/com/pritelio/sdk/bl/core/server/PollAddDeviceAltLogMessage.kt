/*
 * Builds, only when invoked, a log line with the device id, response body and error message; any
 * null prints as null.
 */
package com.pritelio.sdk.bl.core.server

internal class PollAddDeviceAltLogMessage(
    private val deviceId: String,
    private val responseBody: String?,
    private val errorMessage: String?
) : () -> String {

  override fun invoke(): String =
      "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage"
}
