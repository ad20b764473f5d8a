/*
 * Builds the debug line for an MPC add-device reply from the device id, body and error text, only
 * when invoked.
 */
package com.pritelio.sdk.bl.core.server

class MpcAddDeviceResponseLog(
    private val deviceId: String,
    private val responseBody: String?,
    private val errorMessage: String?
) : Function0<String> {
    override fun invoke(): String = "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage"
}
