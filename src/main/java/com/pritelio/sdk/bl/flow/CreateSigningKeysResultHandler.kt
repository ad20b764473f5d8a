/*
 * Callback for signing-key creation: it logs the result with the device id supplied by whoever
 * invokes the callback, then continues the flow on success or aborts it on failure, reusing the
 * stored context, storage and bundle.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger

internal class CreateSigningKeysResultHandler(
    private val flow: Flow,
    private val context: Context,
    private val storageManager: StorageManager,
    private val extraParameters: Bundle,
) : (Boolean, String) -> Unit{
    override fun invoke(success: Boolean, deviceId: String) {
        Logger.i("$deviceId - createSigningKeys completed: $success")
        if (success){
            flow.continueFlow(context, storageManager, extraParameters)
        }
        else {
            flow.abortFlow(context, storageManager, extraParameters)
        }
    }
}
