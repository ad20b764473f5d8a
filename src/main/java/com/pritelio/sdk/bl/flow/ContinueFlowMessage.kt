/*
 * Builds, when invoked, a log line for continuing a flow; thread id and name are read at that
 * moment, so they name the invoking thread.
 */
package com.pritelio.sdk.bl.flow

import com.pritelio.sdk.bl.core.storage.StorageManager

internal class ContinueFlowMessage(private val storageManager: StorageManager, private val flow: Flow) :
    () -> String {
    override fun invoke(): String {
        return "${storageManager.deviceId} continue flow ${flow.name} in thread id:${Thread.currentThread().id} - name:${Thread.currentThread().name}"
    }
}
