/*
 * Recovers MPC keys for a device. It checks that backup keys exist, loads the player secret keys
 * through the keychain provider, builds a native bridge from those keys, and then runs the repo's
 * recovery while blocking the calling thread. Every outcome reaches the caller through the
 * completion callback, and failures are logged first. The bridge lives in the object's single
 * shared field, so getOrCreateNativeBridge reuses one injected by setNativeBridge, and
 * destroyNativeBridge releases it once recovery returns.
 */
package com.pritelio.sdk.bl.recover

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.sdk.bl.core.mpc.MPCNativeBridge
import com.pritelio.sdk.bl.core.mpc.keychainprovider.EnrollingPlayerKeychainItemsProvider
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.welcome.MPCRecoveryError
import com.pritelio.sdk.bl.welcome.MPCRecoveryResult
import com.pritelio.sdk.bl.welcome.MPCRepo
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

object RecoverKeysRepo: CoroutineScope {

    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * Set only between getOrCreateNativeBridge and destroyNativeBridge, or by setNativeBridge.
     * Both the normal path and the catch block reset it to null.
     */
    private var nativeBridge: MPCNativeBridge? = null

    fun recoverKeys(context: Context,
                    deviceId: String,
                    passphrase: CharArray,
                    completion: (MPCRecoveryResult) -> Unit) {
        try {
            Logger.i("$deviceId - recovering keys")

            val storageManager = StorageManager.get(context, deviceId)
            // The result starts as success and is overwritten by each failing step. The local
            // loadKeychainItems captures this variable and mutates it.
            var result = MPCRecoveryResult(true)

            val repo = MPCRepo(context, storageManager.deviceId,  EnrollingPlayerKeychainItemsProvider())
            val backupKeys = storageManager.backUpKeys.value()
            // An empty backup key value stops recovery with MissingBackupKey before any keychain
            // or native work happens.
            if (backupKeys.isEmpty()) {
                result = MPCRecoveryResult(false, MPCRecoveryError.MissingBackupKey)
                reportRecoveryFailure(deviceId, completion, result)
                return
            }

            // Loads the player keys; on failure records the error in the enclosing result
            fun loadKeychainItems(context: Context, passphrase: CharArray, storageManager: StorageManager): HashMap<String, MPCSecretKeys>? {
                var playerSecretKeys: Map<String, MPCSecretKeys>? = null

                if (result.success) {
                    val provider = EnrollingPlayerKeychainItemsProvider()
                    // In this error callback, UserCancelled leaves result untouched. Any other
                    // password error marks MissingPlayerKey and clears the loaded keys.
                    playerSecretKeys = provider.get(context, passphrase, storageManager) { passwordError ->
                        if (passwordError == PasswordError.UserCancelled) {
                            // User cancelled unlock with passphrase
                            return@get
                        }

                        result = MPCRecoveryResult(false, MPCRecoveryError.MissingPlayerKey)
                        playerSecretKeys = null
                    }

                    // A null map and an empty map both become MissingPlayerKey with null keys, so
                    // the caller only needs the null check below.
                    if (playerSecretKeys == null || playerSecretKeys?.isEmpty()!!) {
                        result = MPCRecoveryResult(false, MPCRecoveryError.MissingPlayerKey)
                        playerSecretKeys = null
                    }
                }

                return playerSecretKeys as HashMap<String, MPCSecretKeys>?
            }

            val deviceIdChars = deviceId.toCharArray()
            var playerKeychainItems = loadKeychainItems(context, deviceIdChars, storageManager)
            if (playerKeychainItems == null) {
                reportRecoveryFailure(deviceId, completion, result)
                return
            }

            // If setNativeBridge already injected a bridge, that bridge is used as is, and the
            // keys just loaded are not passed to it.
            val nativeBridge = getOrCreateNativeBridge(context, deviceId, deviceIdChars, playerKeychainItems)
            // Blocks the calling thread until the suspending recoverMPCKeys returns its result.
            runBlocking {
                result = repo.recoverMPCKeys(passphrase, nativeBridge)
            }
            // The bridge is released before the result is checked, so success and failure both
            // drop it.
            destroyNativeBridge()
            if (!result.success) {
                reportRecoveryFailure(deviceId, completion, result)
                return
            }
            Logger.i("${storageManager.deviceId} - completed recover passphrase")
            completion(result)
        } catch (e: Throwable) {
            // Clears the shared reference so the next call creates a fresh bridge. Any throwable
            // is reported as UnexpectedError.
            nativeBridge = null
            Logger.e(e, "$deviceId - failed to recover keys")
            completion(MPCRecoveryResult(false, MPCRecoveryError.UnexpectedError("failed to recover keys")))
        }
    }

    /**
     * Logs the error type and its errorString, which is null when there is no error, then passes
     * the result on unchanged.
     */
    private fun reportRecoveryFailure(deviceId: String,
                                      completion: (MPCRecoveryResult) -> Unit,
                                      result: MPCRecoveryResult) {
        val errorType = result.error
        val errorString = result.error?.errorString
        Logger.e("$deviceId - failed to recover keys :$errorType, $errorString")
        completion(result)
    }

    private fun destroyNativeBridge() {
        // destroyRefs runs on the current bridge before the reference is dropped.
        nativeBridge?.destroyRefs()
        nativeBridge = null
    }

    private fun getOrCreateNativeBridge(
        context: Context,
        deviceId: String,
        passphrase: CharArray,
        playerSecretKeys: HashMap<String, MPCSecretKeys>): MPCNativeBridge {

        if (nativeBridge == null) {
            nativeBridge = MPCNativeBridge(context, deviceId, passphrase, playerSecretKeys)
        }

        return nativeBridge!!
    }

    /**
     * Lets tests preset the bridge that getOrCreateNativeBridge will then return instead of
     * building one.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    fun setNativeBridge(nativeBridge: MPCNativeBridge) {
       this.nativeBridge = nativeBridge
}
}
