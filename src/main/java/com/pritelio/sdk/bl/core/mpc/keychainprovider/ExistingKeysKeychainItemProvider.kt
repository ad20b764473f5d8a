/*
 * Loads stored MPC secret keys through the storage manager's mpcSecret preference: get reads all
 * of them and getKeys reads a requested set of ids. Both block on the suspend read and pass the
 * result to resolveKeysById. That method reports any password error through the callback, or else
 * wraps the keys in a one-entry map.
 */
package com.pritelio.sdk.bl.core.mpc.keychainprovider

import android.content.Context
import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.client.preferences.base.PasswordPreferenceResult
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.runBlocking

class ExistingKeysKeychainItemProvider : KeychainItemsProvider, CMPAuxiliaryKeysKeychainItemsProvider {
    override fun get(
        context: Context,
        pinCode: CharArray,
        storageManager: StorageManager,
        additionalData: HashMap<String, out Any>?,
        onPasswordError: (error: PasswordError) -> Unit
    ): HashMap<String, MPCSecretKeys>? {
        Logger.i("${storageManager.deviceId} - using existing keys")

        // runBlocking holds the calling thread until the suspend read finishes, which lets get
        // return its map synchronously as the interface requires.
        val result: PasswordPreferenceResult<MPCSecretKeys> = runBlocking {
            storageManager.mpcSecret.getKeysOrNull()
        }

        return resolveKeysById(result, onPasswordError, storageManager)
    }

    fun getKeys(
        storageManager: StorageManager,
        keyIds: Set<String>,
        onError: (error: PasswordError) -> Unit
    ): HashMap<String, MPCSecretKeys>? {
        Logger.i("${storageManager.deviceId} - getKeys by ids: $keyIds")

        val result: PasswordPreferenceResult<MPCSecretKeys> = runBlocking {
            storageManager.mpcSecret.getKeys(keyIds)
        }

        return resolveKeysById(result, onError, storageManager)
    }

    // Falls back to empty keys when the preference holds none.
    fun resolveKeysById(result: PasswordPreferenceResult<MPCSecretKeys>, onPasswordError: (error: PasswordError) -> Unit, storageManager: StorageManager): HashMap<String, MPCSecretKeys>? {
        // The return inside let leaves resolveKeysById itself, so on error the callback runs once
        // and null comes back without reaching the fallback.
        return result.error?.let { error ->
            onPasswordError.invoke(error)
            return null
        } ?: MPCSecretKeys().let { it ->
            result.result?.let { mpcSecretKeys -> hashMapOf(storageManager.keyId to mpcSecretKeys) } ?: hashMapOf(storageManager.keyId to it)
        }
    }
}
