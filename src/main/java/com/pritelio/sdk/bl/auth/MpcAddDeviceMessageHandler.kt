/*
 * Turns a callback that takes an AddDeviceSetupMessage into a call on RequestMpcAddDeviceStep. It
 * logs each message with the device id, then forwards it along with the storage manager, request
 * id and step completion captured at construction.
 */
package com.pritelio.sdk.bl.auth

import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger

internal class MpcAddDeviceMessageHandler(
    private val deviceId: String,
    private val runner: RequestMpcAddDeviceStep,
    private val storageManager: StorageManager,
    private val requestId: String,
    private val auth: AuthStepCompletion
) : (AddDeviceSetupMessage) -> Unit {
    override fun invoke(message: AddDeviceSetupMessage) {
        onAddDeviceMessage(message)
    }

    fun onAddDeviceMessage(message: AddDeviceSetupMessage) {
        Logger.i("$deviceId - got message from pollAddDeviceMessage: $message")
        // All processing of the message, and any finishing of the auth step, happens inside
        // handleAddDeviceMessage.
        runner.handleAddDeviceMessage(message, storageManager, requestId, auth)
    }
}
