/*
 * Keeps one process-wide holder of backup MPC key pairs and hands them out for backup, either from
 * an in-memory list or from storage. setBackUpPair fills the list and writes it through
 * StorageManager, and resetBackUpPair empties it and turns memory reads back on. getBackupInfo and
 * getPublicBackupPairs read memory only when the list is non-empty and
 * allowToUseBackupPairFromMemory is true. Otherwise they fall back to StorageManager, and
 * getBackupInfo also pulls secret keys through the keychain provider. The device id serves both as
 * the storage key and, as characters, as the pincode given to the provider.
 */
package com.pritelio.sdk.bl.welcome

import android.content.Context

import androidx.annotation.Keep

import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.client.preferences.base.PasswordPreferenceResult
import com.pritelio.client.preferences.base.isZeroBytes
import com.pritelio.client.preferences.base.nullify
import com.pritelio.sdk.bl.core.mpc.MPCKey
import com.pritelio.sdk.bl.core.mpc.keychainprovider.CMPAuxiliaryKeysKeychainItemsProvider
import com.pritelio.sdk.bl.core.mpc.keychainprovider.KeychainItemsProvider
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.logger.Logger

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.runBlocking

/**
 * The private constructor and companion instance mean every caller shares one list and one flag.
 */
@Keep
class OnboardingParameters private constructor() {

    companion object {
        private val instance: OnboardingParameters = OnboardingParameters()

        fun getInstance(): OnboardingParameters = instance
    }

    /**
     * Holds the pairs with their private key data. setBackUpPair and resetBackUpPair replace it as
     * a whole.
     */
    private var backupPair = arrayListOf<MPCKey>()

    /**
     * When false, both readers ignore the held pairs and go to storage even if the list is
     * non-empty. resetBackUpPair sets it back to true.
     */
    var allowToUseBackupPairFromMemory: Boolean = true

    /**
     * Resolves to a result holding the pairs to back up, or to an error with an empty list. For
     * CMP algorithms, the key data is swapped for the provider's CMP data when the provider is a
     * CMPAuxiliaryKeysKeychainItemsProvider and returns some; otherwise the held or decrypted key
     * bytes are kept.
     */
    suspend fun getBackupInfo(
        context: Context,
        deviceId: String,
        keychainItemsProvider: KeychainItemsProvider,
        keyIdsToBackup: HashSet<String>
    ): PasswordPreferenceResult<ArrayList<MPCKey>> = suspendCoroutine { cont ->
        val pincode = deviceId.toCharArray()
        if (backupPair.isNotEmpty() && allowToUseBackupPairFromMemory) {
            Logger.i("$deviceId - got pair from memory")
            val decryptedBackups = arrayListOf<MPCKey>().apply {
                val storageManager = StorageManager[context, deviceId]
                // An empty id set means every held pair is backed up, as on the storage path.
                backupPair.filter { keyIdsToBackup.isEmpty() || keyIdsToBackup.contains(it.transaction) }.forEach {
                    // For example, ids {"a"} with held pairs a and b yields only a. A CMP pair is
                    // rebuilt as a new MPCKey, while any other pair is added as the same object.
                    val isCMPAlgorithm = SignatureAlgorithm.fromAlgorithm(it.algorithm).isCMPAlgorithm
                    if (isCMPAlgorithm) {
                        val keyData = (keychainItemsProvider as? CMPAuxiliaryKeysKeychainItemsProvider)?.getCMPData(context, pincode, storageManager, it)
                            ?: it.privateKeyData
                        Logger.i("$deviceId - keyData to backup length:${keyData.size}")
                        add(MPCKey(it.transaction, keyData, it.publicKey, it.algorithm))
                    } else if (!isCMPAlgorithm) {
                        add(it)
                    }
                }
            }
            cont.resume(PasswordPreferenceResult(decryptedBackups))
        } else {
            val storageManager = StorageManager[context, deviceId]
            // The stored list supplies transaction ids, public keys and algorithms. The private
            // bytes come from the keychain below.
            var storedBackupPair: List<MPCKey> = storageManager.backUpPair.value()
            // The keychain is read synchronously; the outcome is handed to the continuation
            runBlocking {
                var passwordPreferenceResult = PasswordPreferenceResult<ArrayList<MPCKey>>()
                val keys = keychainItemsProvider.get(context, pincode, storageManager) {
                    Logger.e("$deviceId - needed to get pair from storage, but it wasn't found")
                    passwordPreferenceResult = PasswordPreferenceResult(arrayListOf(), it)
                }
                // A null map replaces any error the callback set with MissingKeyId.
                if (keys == null) {
                    passwordPreferenceResult = PasswordPreferenceResult(arrayListOf(), PasswordError.MissingKeyId)
                }
                if (passwordPreferenceResult.error != null) {
                    cont.resume(passwordPreferenceResult)
                    return@runBlocking
                }
                Logger.i("$deviceId - recovered pair")
                // Only the first keychain entry is used as the source of secret keys.
                val mpcStorage = keys!!.entries.first().value
                val decryptedBackups = arrayListOf<MPCKey>()
                if (keyIdsToBackup.isNotEmpty()) {
                    storedBackupPair = storedBackupPair.filter { keyIdsToBackup.contains(it.transaction) }
                }

                for (backup in storedBackupPair) {
                    val decryptedKey = mpcStorage.mpcSecretKeys[backup.transaction]
                    // One missing or all-zero key fails the whole call with MissingKey, and the
                    // pairs decrypted so far are dropped.
                    if (decryptedKey == null || decryptedKey.isZeroBytes()) {
                        passwordPreferenceResult = PasswordPreferenceResult(arrayListOf(), PasswordError.MissingKey)
                        cont.resume(passwordPreferenceResult)
                        return@runBlocking
                    }
                    // The CMP lookup receives the storage already read, wrapped in a one-entry map
                    // keyed by storageManager.keyId.
                    val keyData = (keychainItemsProvider as? CMPAuxiliaryKeysKeychainItemsProvider)?.getCMPData(
                        context,
                        pincode,
                        storageManager,
                        backup.transaction,
                        decryptedKey,
                        hashMapOf(storageManager.keyId to mpcStorage))
                        ?: decryptedKey
                    Logger.i("$deviceId - keyData to backup length:${keyData.size}")
                    decryptedBackups.add(MPCKey(backup.transaction, keyData, backup.publicKey, backup.algorithm))
                }

                passwordPreferenceResult = PasswordPreferenceResult(decryptedBackups, null)
                cont.resume(passwordPreferenceResult)
            }
        }
    }

    /**
     * On the memory path this returns the held list itself, not a copy, so callers get the same
     * MPCKey objects, private data included.
     */
    fun getPublicBackupPairs(context: Context, deviceId: String): List<MPCKey>? =
        if (backupPair.isNotEmpty() && allowToUseBackupPairFromMemory) {
            Logger.i("$deviceId - got pairs from memory")
            backupPair
        } else {
            val storageManager = StorageManager[context, deviceId]
            val storedBackupPair = storageManager.backUpPair.value()
            Logger.i("$deviceId - got pairs from storage")
            storedBackupPair
        }

    fun resetBackUpPair(deviceId: String) {
        Logger.i("$deviceId - reset backup pair")
        allowToUseBackupPairFromMemory = true
        backupPair.forEach {
            // Nullify runs on each held key before the list is dropped, and the change reaches any
            // caller already holding those same MPCKey objects.
            it.privateKeyData.nullify()
        }
        backupPair = arrayListOf()
    }

    fun setBackUpPair(context: Context, deviceId: String, backupPair: ArrayList<MPCKey>) {
        // Copying into a new list means later changes to the caller's list don't alter the held
        // one, though the MPCKey objects are shared. Storage receives the caller's list, and the
        // memory flag is left as it was.
        this.backupPair = arrayListOf()
        this.backupPair.addAll(backupPair)
        StorageManager[context, deviceId].setBackupPair(backupPair)
    }
}
