/*
 * Receives the outcome of the join-wallet approval call, logs it under the step's name and device
 * id, then routes the flow: continueFlow on success, abortFlow on failure, both times passing back
 * the same context, storage and bundle.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger

internal class ApproveJoinWalletResultHandler(
    private val deviceId: String,
    private val step: ApproveJoinWalletStep,
    private val flow: Flow,
    private val context: Context,
    private val storageManager: StorageManager,
    private val extraParameters: Bundle
) : (Boolean, String?) -> Unit{
    override fun invoke(success: Boolean, unused: String?) {
        Logger.i("$deviceId - ${step.name} completed: $success")

        if (success) {
            flow.continueFlow(context, storageManager, extraParameters)
        }
        else {
            flow.abortFlow(context, storageManager, extraParameters)
        }
    }
}
