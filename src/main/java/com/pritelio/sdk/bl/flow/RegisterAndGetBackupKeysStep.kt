/*
 * A flow step that registers the device through AuthRepo, passing the device id, an environment
 * name and the whole extra parameters bundle. The flow does not move on here:
 * RegisterAndGetBackupKeysResultHandler continues it on success or calls back into abort on
 * failure.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.bl.auth.AuthRepo
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.KeyRecoveryStatus

internal class RegisterAndGetBackupKeysStep : FlowStep {

    override val name: String = "registerAndGetBackupKeys"

    override fun start(context: Context, storageManager: StorageManager, extraParameters: Bundle, flow: Flow) {
        // registers the device through the auth repo
        val authRepo = AuthRepo(context)
        // Bundle.getString with a default gives "DEFAULT" when the env key is absent or holds
        // null.
        val env = extraParameters.getString("env", "DEFAULT")
        authRepo.register(
            storageManager.deviceId,
            env,
            extraParameters,
            RegisterAndGetBackupKeysResultHandler(context, storageManager, flow, extraParameters, this)
        )
    }

    /**
     * Unlike RecoverKeysStep.abort, the error reason is always FailedToRecoverKeys.
     */
    fun abort(context: Context, storageManager: StorageManager, extraParameters: Bundle, flow: Flow) {
        // report the key recovery error
        EventManager.sendRecoverKeysEvent(context, storageManager.deviceId, KeyRecoveryStatus.ERROR, PritelioError.FailedToRecoverKeys)
        // abort flow
        flow.abortFlow(context, storageManager, extraParameters)
    }
}
