package com.pritelio.sdk.bl.flow

import com.pritelio.sdk.bl.core.storage.StorageManager

/**
 * Builds, when invoked, a device-id-prefixed log line reporting the flow's currentStep as read at
 * that moment, after an undo.
 */
internal class CurrentStepUndoneMessage(
    private val storageManager: StorageManager,
    private val flow: Flow
) : () -> String {
    override fun invoke(): String {
        return "${storageManager.deviceId} - undid currentStep: ${flow.currentStep}"
    }
}
