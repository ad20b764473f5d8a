/*
 * A flow step that recovers keys using the passphrase held in storage. A non-empty passphrase is
 * passed as a char array to RecoverKeysRepo.recoverKeys along with a RecoverKeysResultHandler that
 * is handed this step, so what follows the recovery call is decided in that handler. With an empty
 * passphrase the step logs, reports a key recovery error and aborts the flow without contacting
 * the repo.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.recover.RecoverKeysRepo
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.KeyRecoveryStatus

internal class RecoverKeysStep : FlowStep {
    override val name: String = "recoverKeys"

    // recover keys
    override fun start(context: Context, storageManager: StorageManager, extraParameters: Bundle, flow: Flow) {
        val passphrase = storageManager.passphrase.valueOrDefault()
        if (passphrase.isNotEmpty()) {
            RecoverKeysRepo.recoverKeys(
                context,
                storageManager.deviceId,
                passphrase.toCharArray(),
                RecoverKeysResultHandler(context, storageManager, flow, extraParameters, this)
            )
        } else {
            Logger.e("Failed to recover keys. passphrase is empty")
            // go to error result
            abort(context, storageManager, extraParameters, flow, PritelioError.FailedToRecoverKeys)
        }
    }

    /**
     * Sends the ERROR recovery event with the reason first, then aborts the flow; the reason
     * defaults to FailedToRecoverKeys and may be passed as null.
     */
    fun abort(context: Context, storageManager: StorageManager, extraParameters: Bundle, flow: Flow, reason: PritelioError? = PritelioError.FailedToRecoverKeys) {
        EventManager.sendRecoverKeysEvent(context, storageManager.deviceId, KeyRecoveryStatus.ERROR, reason)
        flow.abortFlow(context, storageManager, extraParameters)
    }
}
