/*
 * Callback for fetching key ids: success stores them in the bundle under "keyIds" for
 * BackupKeysStep and continues the flow; failure sends an ERROR backup event and aborts.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.bl.core.extensions.put
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.KeyBackupStatus

internal class GetKeyIdsResultHandler (
    private val flow: Flow,
    private val context: Context,
    private val storageManager: StorageManager,
    private val extraParameters: Bundle,
) : (Boolean, List<String>?, PritelioError?) -> Unit{
    override fun invoke(success: Boolean, keyIds: List<String>?, error: PritelioError?) {
        if (success) {
            // Copied into an ArrayList, the type BackupKeysStep reads back; a null list leaves the
            // bundle unchanged.
            keyIds?.let {
                extraParameters.put("keyIds", ArrayList(keyIds))
            }

            flow.continueFlow(context, storageManager, extraParameters)
        } else {
            // The event carries no key ids and passes the error through as received.
            EventManager.sendBackupKeysEvent(
                context,
                null,
                storageManager.deviceId,
                KeyBackupStatus.ERROR,
                error
            )

            flow.abortFlow(context, storageManager, extraParameters)
        }
    }
}
