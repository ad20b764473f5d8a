/*
 * Receives the outcome of the registration started by RegisterAndGetBackupKeysStep. On success it
 * reports key recovery status DOWNLOADED and continues the flow; on failure it calls the step's
 * abort, which sends the error event and aborts the flow, so failure reporting for this step stays
 * in the step.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.keys.KeyRecoveryStatus

internal class RegisterAndGetBackupKeysResultHandler(
    private val context: Context,
    private val storageManager: StorageManager,
    private val flow: Flow,
    private val extraParameters: Bundle,
    private val step: RegisterAndGetBackupKeysStep
) : (Boolean, String) -> Unit {
    override fun invoke(result: Boolean, message: String) {
        if (result) {
            // recovery success
            EventManager.sendRecoverKeysEvent(context, storageManager.deviceId, KeyRecoveryStatus.DOWNLOADED)
            // key recovery success, continue
            flow.continueFlow(context, storageManager, extraParameters)
        } else {
            // key recovery error, abort
            step.abort(context, storageManager, extraParameters, flow)
        }
    }
}
