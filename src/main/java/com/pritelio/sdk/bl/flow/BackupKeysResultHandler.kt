/*
 * Completion callback for the key backup: success lets the flow continue, while failure goes
 * through BackupKeysStep.abortBackup so an ERROR backup event naming the same key ids is sent
 * before the flow aborts.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.events.PritelioError

internal class BackupKeysResultHandler(
    private val flow: Flow,
    private val context: Context,
    private val storageManager: StorageManager,
    private val extraParameters: Bundle,
    private val step: BackupKeysStep,
    private val keyIds: ArrayList<String>
) : (Boolean) -> Unit{
    override fun invoke(success: Boolean) {
        if (success) {
            flow.continueFlow(context, storageManager, extraParameters)
        } else {
            // The failure reason is fixed to FailedToBackupKey, since the callback receives no
            // error detail.
            step.abortBackup(
                context = context,
                storageManager = storageManager,
                extraParameters = extraParameters,
                flow = flow,
                keyIds = keyIds,
                error = PritelioError.FailedToBackupKey
            )
        }
    }
}
