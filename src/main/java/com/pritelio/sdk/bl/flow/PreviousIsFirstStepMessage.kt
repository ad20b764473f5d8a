/*
 * Same text as FirstStepMessage but prefixed with the device id; the step may be null and then
 * prints as null.
 */
package com.pritelio.sdk.bl.flow

import com.pritelio.sdk.bl.core.storage.StorageManager

internal class PreviousIsFirstStepMessage(
    private val storageManager: StorageManager,
    private val previousStep: FlowStep?
) : () -> String {
    override fun invoke(): String {
        return "${storageManager.deviceId} - previous is first step: $previousStep"

    }
}
