/*
 * Builds, when invoked, a device-id-prefixed log line stating whether a step passed, from the
 * given boolean.
 */
package com.pritelio.sdk.bl.flow

import com.pritelio.sdk.bl.core.storage.StorageManager

internal class PassedStepMessage(private val storageManager: StorageManager, private val passedStep: Boolean) :
    () -> String {
    override fun invoke(): String {
        return "${storageManager.deviceId} - passed step: $passedStep"
    }
}
