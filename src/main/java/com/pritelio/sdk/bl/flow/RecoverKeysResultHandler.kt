/*
 * Callback for MPC key recovery: on success it announces the recovery, marks each recovered key
 * READY and continues the flow; on failure it maps the recovery error to a public PritelioError
 * and hands it to RecoverKeysStep.abort.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.welcome.MPCRecoveryError
import com.pritelio.sdk.bl.welcome.MPCRecoveryResult
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.KeyRecoveryStatus
import com.pritelio.sdk.keys.KeyStatus

internal class RecoverKeysResultHandler(
    private val context: Context,
    private val storageManager: StorageManager,
    private val flow: Flow,
    private val extraParameters: Bundle,
    private val step: RecoverKeysStep
) : (MPCRecoveryResult) -> Unit{
    override fun invoke(result: MPCRecoveryResult) {
        if (result.success) {

            // The overall SUCCESS event is sent before any per-key status update.
            EventManager.sendRecoverKeysEvent(
                context,
                storageManager.deviceId,
                KeyRecoveryStatus.SUCCESS
            )

            // A null descriptor list skips the per-key updates but still continues the flow.
            result.keyDescriptors?.forEach { keyDescriptor ->
                EventManager.updateKeyStatus(
                    context,
                    storageManager.deviceId,
                    keyDescriptor.keyId,
                    keyDescriptor.algorithm,
                    KeyStatus.READY
                )
            }

            flow.continueFlow(context, storageManager, extraParameters)
        } else {

            // Only BackupNotAvailableError keeps its meaning; any other error, including null,
            // becomes FailedToRecoverKeys.
            val error = if(result.error == MPCRecoveryError.BackupNotAvailableError)
                PritelioError.BackupNotAvailableError
            else
                PritelioError.FailedToRecoverKeys

            step.abort(
                context = context,
                storageManager = storageManager,
                extraParameters = extraParameters,
                flow = flow,
                reason = error
            )
        }
    }
}
