/*
 * Takes the passphrase for backed-up keys as a function value and handles it on the IO dispatcher.
 * An empty passphrase aborts the auth step. A non-empty one is stored, the backup key is flagged
 * as downloaded, and the step is finished.
 */
package com.pritelio.sdk.bl.auth

import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

internal class GetBackedUpKeysPassphraseHandler(
    private val storageManager: StorageManager,
    private val auth: AuthStepCompletion
) : (String) -> Unit {
    override fun invoke(passphrase: String) {
        handlePassphrase(passphrase)
    }

    /**
     * runBlocking holds the calling thread until the IO work, including the abort or finishStep
     * call, has returned.
     */
    fun handlePassphrase(passphrase: String) = runBlocking {
        withContext(Dispatchers.IO) {
            // An empty passphrase writes nothing to storage and ends the step through abort rather
            // than finishStep.
            if (passphrase.isEmpty()) {
                Logger.e("${storageManager.deviceId} - unable to get recover keys, passphrase is empty")
                auth.abort()
            } else {
                Logger.i("${storageManager.deviceId} - received a valid passphrase")
                storageManager.passphrase.set(passphrase)
                storageManager.isDownloadedBackupKey.set(true)
                Logger.i("${storageManager.deviceId} - downloaded backup keys")
                auth.finishStep()
            }
        }
    }
}
