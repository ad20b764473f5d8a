package com.pritelio.sdk.bl.core.mpc.keychainprovider

import android.content.Context
import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys

/**
 * A [KeychainItemsProvider] which returns an empty hash map of loaded keychain items.
 */
internal class EmptyKeychainItemsProvider : KeychainItemsProvider, CMPAuxiliaryKeysKeychainItemsProvider {
    /**
     * This always returns null, so this provider never yields a CMP body.
     */
    override fun getCMPData(
        context: Context,
        pinCode: CharArray,
        storageManager: StorageManager,
        keyId: String,
        privateKeyData: ByteArray,
        loadedKeychainItems: HashMap<String, MPCSecretKeys>
    ): ByteArray? = null

    /**
     * This always returns an empty map and never calls onPasswordError, so callers find no entry for any
     * key.
     */
    override fun get(
        context: Context,
        pinCode: CharArray,
        storageManager: StorageManager,
        additionalData: HashMap<String, out Any>?,
        onPasswordError: (PasswordError) -> Unit
    ): HashMap<String, MPCSecretKeys> = hashMapOf()
}
