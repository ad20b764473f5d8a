/*
 * Loads one stored MPC secret key named by the keyId entry of additionalData and returns it in a
 * one-entry map under storageManager.keyId. A missing id, a read error and an absent key are each
 * reported through onPasswordError and give null.
 */
package com.pritelio.sdk.bl.core.mpc.keychainprovider

import android.content.Context
import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.client.preferences.base.PasswordPreferenceResult
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.runBlocking

class ExistingSingleKeyKeychainItemProvider : KeychainItemsProvider,
    CMPAuxiliaryKeysKeychainItemsProvider {

    override fun get(
        context: Context,
        pinCode: CharArray,
        storageManager: StorageManager,
        additionalData: HashMap<String, out Any>?,
        onPasswordError: (error: PasswordError) -> Unit
    ): HashMap<String, MPCSecretKeys>? {
        Logger.i("${storageManager.deviceId} - using existing key")

        // A missing entry becomes an empty string and is rejected just below, while a non-String
        // value makes the cast throw.
        val keyId = (additionalData?.get(KEY_ID) ?: "") as String
        if (keyId.isEmpty()) {
            onPasswordError.invoke(PasswordError.MissingKeyId)
            return null
        }

        val result: PasswordPreferenceResult<MPCSecretKeys> = runBlocking {
            storageManager.mpcSecret.getKeyOrNull(keyId)
        }

        result.error?.let {
            onPasswordError.invoke(it)
            return null
        }

        val key = result.result ?: run {
            onPasswordError.invoke(PasswordError.MissingKey)
            return null
        }

        return hashMapOf(storageManager.keyId to key)
    }

    companion object {
        /**
         * Key under which callers put the id of the key to load in additionalData.
         */
        const val KEY_ID = "keyId"
    }
}
