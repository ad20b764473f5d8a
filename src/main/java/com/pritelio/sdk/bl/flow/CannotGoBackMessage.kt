/*
 * Builds, when invoked, a log line saying the flow cannot return to the given previous step,
 * prefixed with the device id.
 */
package com.pritelio.sdk.bl.flow

import com.pritelio.sdk.bl.core.storage.StorageManager

internal class CannotGoBackMessage(
    private val storageManager: StorageManager,
    private val previousStep: FlowStep?
) : () -> String {
    override fun invoke(): String {
        return "${storageManager.deviceId} - cant go back to previous step: $previousStep, try one before that"
    }
}
