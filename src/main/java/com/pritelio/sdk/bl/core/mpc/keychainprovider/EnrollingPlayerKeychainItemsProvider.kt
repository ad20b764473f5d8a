/*
 * Builds the loaded-keychain-items map from an enrolling player key, read with the PIN from
 * StorageManager's enrollingPlayer store. Every branch returns exactly one entry, keyed by
 * storageManager.keyId, with no auxiliary keys. That entry holds the stored key, or an empty array
 * when the key is absent, unreadable or zero-filled. getCMPData is overridden to return null, so
 * the keychain-based overload gives no payload here.
 */
package com.pritelio.sdk.bl.core.mpc.keychainprovider

import android.content.Context
import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.client.preferences.base.isZeroBytes
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys
import com.pritelio.sdk.bl.logger.Logger

/**
 * A [KeychainItemsProvider] which returns a hash map of loaded keychain items which are made of
 * an enrolling player.
 */
internal class EnrollingPlayerKeychainItemsProvider :
    KeychainItemsProvider,
    CMPAuxiliaryKeysKeychainItemsProvider {
    /**
     * onPasswordError is never called, so a read error reaches the caller only as an entry with an
     * empty key.
     */
    override fun get(
        context: Context,
        pinCode: CharArray,
        storageManager: StorageManager,
        additionalData: HashMap<String, out Any>?,
        onPasswordError: (PasswordError) -> Unit
    ): HashMap<String, MPCSecretKeys> =

        if (storageManager.enrollingPlayer.containsKey(StorageManager.ENROLLING_PLAYER)) {
            val enrollingPlayer = storageManager.enrollingPlayer.value(StorageManager.ENROLLING_PLAYER, pinCode)

            // All three checks must pass: no error, a result, and not all bytes zero; a
            // zero-filled value is treated like a missing one.
            if (enrollingPlayer.error == null && enrollingPlayer.result != null && !(enrollingPlayer.result as ByteArray).isZeroBytes()) {
                Logger.i("${storageManager.deviceId} - using enrolling player")
                hashMapOf(
                    storageManager.keyId to MPCSecretKeys(
                        auxiliaryKeys = hashMapOf(),
                        enrollPlayerKey = enrollingPlayer.result as ByteArray
                    )
                )
            } else {
                // The fallback keeps the map's shape, so callers still find an entry under keyId,
                // but its enrollPlayerKey has zero length.
                Logger.w("${storageManager.deviceId} - enrolling player key value not found")
                hashMapOf(
                    storageManager.keyId to MPCSecretKeys(
                        auxiliaryKeys = hashMapOf(),
                        enrollPlayerKey = byteArrayOf()
                    )
                )
            }
        } else {
            // The key is absent from storage entirely, so the same empty-key entry is returned.
            Logger.w("${storageManager.deviceId} - enrolling player key not found in storage")
            hashMapOf(
                storageManager.keyId to MPCSecretKeys(
                    auxiliaryKeys = hashMapOf(),
                    enrollPlayerKey = byteArrayOf()
                )
            )
        }

    /**
     * Overrides the keychain-based overload so this provider never builds a CMP payload from
     * loaded items.
     */
    override fun getCMPData(
        context: Context,
        pinCode: CharArray,
        storageManager: StorageManager,
        keyId: String,
        privateKeyData: ByteArray,
        loadedKeychainItems: HashMap<String, MPCSecretKeys>
    ): ByteArray? = null
}
