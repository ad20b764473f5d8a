/*
 * Turns a boolean result into flow control: true continues the flow, false aborts it; it takes no
 * message and sends no event itself.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.bl.core.storage.StorageManager

internal class SendMPCPublicKeysResultHandler(
    private val flow: Flow,
    private val context: Context,
    private val storageManager: StorageManager,
    private val extraParameters: Bundle
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        if (result) {
            flow.continueFlow(context, storageManager, extraParameters)
        } else {
            flow.abortFlow(context, storageManager, extraParameters)
        }
    }
}
