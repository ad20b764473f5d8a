/*
 * Builds, when invoked, a log line for starting a flow with the device id, flow name and the
 * invoking thread's id and name.
 */
package com.pritelio.sdk.bl.flow

import com.pritelio.sdk.bl.core.storage.StorageManager

internal class StartingFlowMessage(
    private val storageManager: StorageManager,
    private val flow: Flow
) : () -> String {

    override fun invoke(): String {
        return "${storageManager.deviceId} starting flow ${flow.name} in thread id:${Thread.currentThread().id} - name:${Thread.currentThread().name}"
    }
}
