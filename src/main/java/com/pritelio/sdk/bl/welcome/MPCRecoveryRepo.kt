/*
 * Restores MPC keys from password-encrypted backups held by StorageManager. recoverMPCKeys drives
 * the flow. verifyBackUpKeys decrypts each backup through verifyAndDecryptKey, using an in-memory
 * password preference. Each verified value then becomes a GenericRecoveryAlgorithmData entry keyed
 * by keyId: addCMPKey builds it when CMP data exists for a CMP algorithm, and addDecryptedKey
 * builds it otherwise. storeRecoveredKeys writes that map into the native bridge namespaces, and
 * saveRecoveredKeys passes the keys to OnboardingParameters. On each exit path of recoverMPCKeys,
 * cleanup wipes byte arrays, removes preference entries, resets the backup pair and destroys
 * bridge references.
 */
package com.pritelio.sdk.bl.welcome

import android.content.Context
import android.security.keystore.KeyProperties
import androidx.annotation.VisibleForTesting
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.NativeBridge
import com.pritelio.client.mpcwrapper.models.toPlayerIds
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.client.preferences.base.isZeroBytes
import com.pritelio.client.preferences.base.nullify
import com.pritelio.client.preferences.base.toHexString
import com.pritelio.client.preferences.base.zeroBytes
import com.pritelio.client.preferences.base.password.PasswordCryptoPreference
import com.pritelio.client.preferences.preferences.MemoryPasswordCryptoPreference
import com.pritelio.sdk.bl.core.mpc.MPCKey
import com.pritelio.sdk.bl.core.mpc.MPCNameSpace
import com.pritelio.sdk.bl.core.mpc.MPCNativeBridge
import com.pritelio.sdk.bl.core.mpc.keychainprovider.CMPAuxiliaryKeysKeychainItemsProvider
import com.pritelio.sdk.bl.core.server.models.BlockMode
import com.pritelio.sdk.bl.core.server.models.CMPBody
import com.pritelio.sdk.bl.core.server.models.EncryptedKeyResponse
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.keys.KeyDescriptor
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Bound to one device: deviceId is the preference group, the StorageManager key and the prefix of
 * most log lines.
 */
internal class MPCRecoveryRepo(
    val context: Context,
    private val deviceId: String
) {
    /**
     * Built once per repo from the same context and deviceId. Its deviceId() bytes later serve as
     * the decryption salt.
     */
    @VisibleForTesting
    val storageManager: StorageManager = StorageManager.get(context, deviceId)

    /**
     * Every preference made here uses the alias "mpcKey" in the device's group. The GCM and
     * no-padding defaults apply only when cleanup has to create its own preference.
     */
    fun createPreference(
        context: Context,
        deviceId: String,
        blockMode: String = KeyProperties.BLOCK_MODE_GCM,
        padding: String = KeyProperties.ENCRYPTION_PADDING_NONE
    ) = MemoryPasswordCryptoPreference(
        context = context,
        group = deviceId,
        alias = "mpcKey",
        blockMode = blockMode,
        padding = padding
    )

    /**
     * Checks whether a 36 byte key already starts with the given algorithm prefix
     */
    fun hasAlgorithmPrefix(prefix: String, bytes: ByteArray): Boolean {
        // Only a 36-byte array can match, so any shorter raw key counts as unprefixed. For
        // example, if the prefix is 4 bytes, a 32-byte key fails this check and gets the prefix
        // prepended, giving the 36 bytes that storeRecoveredKeys requires.
        val prefixExists = bytes.size == 36 && bytes.toHexString().startsWith(prefix)
        Logger.i(
            "${storageManager.deviceId} - Got key with algorithm: $prefixExists"
        )
        return prefixExists
    }

    fun addDecryptedKey(
        result: VerifiedDecryptedValueResult,
        algorithm: SignatureAlgorithm,
        decryptedKeys: HashMap<String, GenericRecoveryAlgorithmData>
    ) {
        // Precondition: result comes from a successful verifyAndDecryptKey call, where
        // decryptedValue and keyStarter are set. An error result would throw here.
        val decryptedKey = result.decryptedValue!!
        val algorithmPrefix = result.keyStarter!!
        val backupKey = result.backupKey
        // Both branches produce a new array, so wiping decryptedKey on the next line leaves the
        // stored value intact.
        val value =
            if (result.validWithAlgorithm == true) decryptedKey.clone() else algorithmPrefix.fromHexString() + decryptedKey
        decryptedKey.nullify()
        // Metadata is built only when every backup player maps to an id and the list is not empty.
        // Otherwise it stays null, and storeRecoveredKeys later rejects the key with
        // EmptyMetaData.
        val players = backupKey.players.toPlayerIds(backupKey.keyId)
        val metaData: ByteArray?
        if (players.size == backupKey.players.size && players.isNotEmpty()) {
            val publicKey = backupKey.publicKey
            // public key needs padding only for EDDSA
            val paddedPublicKey: String = if (algorithm.isEDDSA) {
                "${publicKey}00"
            } else {
                publicKey
            }
            val publicKeyBytes: ByteArray = paddedPublicKey.fromHexToBinaryArray()
            // Native metadata combines the public key, threshold t, party count n, the player ids
            // and the native algorithm index.
            metaData = MPCWrapper.buildObjectMetaData(
                publicKeyBytes,
                backupKey.t,
                backupKey.n,
                players.toTypedArray(),
                algorithm.cppAlgorithmIndex
            )
        } else {
            metaData = null
        }
        // Entries are keyed by keyId, so a later backup with the same keyId replaces the earlier
        // one.
        decryptedKeys[backupKey.keyId] = GenericRecoveryAlgorithmData(
            key = value,
            metadata = metaData
        )
    }

    /**
     * Used for CMP algorithms that have CMP data. The key, auxiliary keys and metadata come from
     * the CMP body, not from the decrypted backup value.
     */
    fun addCMPKey(
        body: CMPBody,
        result: VerifiedDecryptedValueResult,
        decryptedKeys: HashMap<String, GenericRecoveryAlgorithmData>
    ) {
        Logger.i(
            "${storageManager.deviceId} - checking ${result.backupKey.algorithm} for CMP"
        )
        val algorithmPrefix = result.keyStarter!!
        val keyBytes = body.key.fromHexString()
        // A key that is already 36 bytes and prefixed is cloned. Any other key gets the prefix
        // bytes prepended to a fresh decode of body.key.
        val value =
            if (hasAlgorithmPrefix(prefix = algorithmPrefix, bytes = keyBytes)) keyBytes.clone() else algorithmPrefix.fromHexString() + body.key.fromHexString()
        decryptedKeys[result.backupKey.keyId] =
            GenericRecoveryAlgorithmData(
                key = value,
                auxiliaryKey = body.auxiliaryKeys.fromHexString(),
                metadata = body.metadata.fromHexString()
            )
        // The stored value is a clone or a concatenation, so wiping keyBytes does not affect the
        // map entry.
        keyBytes.nullify()
    }

    /**
     * Returns either the decrypted bytes with their algorithm prefix info, or an error with null
     * data. Every early return first calls cleanup, which removes the preference entry.
     */
    fun verifyAndDecryptKey(
        password: CharArray,
        key: EncryptedKeyResponse
    ): VerifiedDecryptedValueResult {
        Logger.i("$deviceId - decryptKey start recovery verification:${key.keyId}")
        // Set the CryptoPreference with its encryption algorithm
        val blockMode: String
        val padding: String
        // The backup's encryptionAlgorithm selects the cipher mode: AES-GCM without padding or
        // AES-CBC with PKCS7. Any other value ends with MissingEncryptionAlgorithm.
        when (key.encryptionAlgorithm) {
            BlockMode.AES_GCM.algorithm -> {
                blockMode = KeyProperties.BLOCK_MODE_GCM
                padding = KeyProperties.ENCRYPTION_PADDING_NONE
            }
            BlockMode.AES_CBC.algorithm -> {
                blockMode = KeyProperties.BLOCK_MODE_CBC
                padding = KeyProperties.ENCRYPTION_PADDING_PKCS7
            }
            else -> {
                // No preference exists yet, so cleanup creates a default one just to remove the
                // "mpcKey" alias.
                cleanup()
                return VerifiedDecryptedValueResult(
                    null,
                    key,
                    null,
                    null,
                    error = MPCRecoveryError.MissingEncryptionAlgorithm
                )
            }
        }
        val preference = createPreference(
            context,
            deviceId,
            blockMode,
            padding
        )
        // The device id bytes are the salt for password decryption. An empty id ends with
        // MissingDeviceId before any decryption is tried.
        val deviceIdBytes = storageManager.deviceId().toByteArray()
        if (deviceIdBytes.isEmpty()) {
            cleanup(preference)
            return VerifiedDecryptedValueResult(
                null,
                key,
                null,
                null,
                error = MPCRecoveryError.MissingDeviceId
            )
        }
        Logger.i(
            "${storageManager.deviceId} - check can decrypt key:${key.keyId}, alg:${key.algorithm}"
        )
        if (key.keyId.isEmpty()) {
            Logger.e("$deviceId - recovering value is not valid, keyId is empty")
            cleanup(preference)
            return VerifiedDecryptedValueResult(
                null,
                key,
                null,
                null,
                error = MPCRecoveryError.FailedDecryptKey(
                    "recovering value is not valid, keyId is empty"
                )
            )
        }
        Logger.d({ "key:${key.encryptedKey?.fromHexString()}" })
        val encryptedKey = key.encryptedKey
        if (encryptedKey.isNullOrEmpty()) {
            Logger.e(
                "$deviceId - recovering value is not valid, encryptedKey is empty"
            )
            cleanup(preference)
            return VerifiedDecryptedValueResult(
                null,
                key,
                null,
                null,
                error = MPCRecoveryError.FailedDecryptKey(
                    "recovering value is not valid, encryptedKey is empty"
                )
            )
        } else {
            // If the backup has no IV, a 16-byte zeroed array is used in its place.
            val iv = key.iv?.fromHexString() ?: ByteArray(16).zeroBytes()
            // The ciphertext is loaded into the in-memory preference under keyId, then read back
            // with the password. The two calls must run in this order.
            preference.setEncryptedValue(
                value = encryptedKey.fromHexString(),
                keyId = key.keyId,
                salt = deviceIdBytes,
                iv = iv
            )
            val result = preference.value(
                key.keyId,
                password
            )
            Logger.i("${storageManager.deviceId} - checking value for validity")

            // A missing result, a reported error or an all-zero output all count as a failed
            // decryption.
            if (result.error != null || result.result == null || result.result!!.isZeroBytes()) {
                Logger.e("$deviceId - recovering value is not valid, result:${result.result}")
                Logger.e("$deviceId - result error -result:${result.error}")
                Logger.e("$deviceId - result is empty - result:${result.result?.toHexString()}")
                // The decrypted bytes are passed as decryptedBytes so that cleanup wipes them.
                cleanup(preference, result.result)

                return VerifiedDecryptedValueResult(
                    null,
                    key,
                    null,
                    null,
                    error = MPCRecoveryError.FailedDecryptKey(result.error?.errorString ?: "")
                )
            } else {
                Logger.i("${storageManager.deviceId} - finish recovered decrypt")
                // Decryption can succeed and the key still be rejected, when its algorithm is not
                // allowed for MPC.
                val algorithm = SignatureAlgorithm.from(key.algorithm)
                if (!algorithm.isMPCAllowedAlgorithm) {
                    cleanup(preference, result.result)
                    return VerifiedDecryptedValueResult(
                        null,
                        key,
                        null,
                        null,
                        error = MPCRecoveryError.UnknownAlgorithm
                    )
                }
                Logger.i(
                    "${storageManager.deviceId} - Algorithm:${algorithm.index}"
                )
                // validWithAlgorithm tells whether the value already starts with this prefix;
                // addDecryptedKey adds the prefix when it does not.
                val keyStarter = algorithm.prefixHex
                Logger.i(
                    "${storageManager.deviceId} - key: ${key.keyId}  verified successfully"
                )
                // Only the preference is cleaned here, not result.result, because the decrypted
                // bytes go back to the caller. The caller must wipe them through cleanup(result =
                // ...).
                cleanup(preference)
                // The fourth argument is validWithAlgorithm. addDecryptedKey uses it to decide
                // whether to prepend keyStarter.
                return VerifiedDecryptedValueResult(
                    result.result,
                    key,
                    keyStarter,
                    hasAlgorithmPrefix(prefix = keyStarter, bytes = result.result!!),
                    null
                )
            }
        }
    }

    /**
     * Stops at the first failing backup. It returns the keys verified so far together with that
     * error, so the caller can wipe their decrypted values.
     */
    fun verifyBackUpKeys(
        password: CharArray,
        backUpKeys: MutableList<EncryptedKeyResponse>
    ): VerifiedKeysResult {
        Logger.i("${deviceId} - start recovery")
        val verifiedKeys = arrayListOf<VerifiedDecryptedValueResult>()
        Logger.i("${storageManager.deviceId} - verifying ${backUpKeys.size} keys")
        Logger.d({
            "${storageManager.deviceId} - verifying recovery keys:$backUpKeys"
        })

        backUpKeys.forEach {
            val verifiedKey = verifyAndDecryptKey(password, it)
            if (verifiedKey.error != null) {
                return VerifiedKeysResult(verifiedKeys, verifiedKey.error)
            }
            verifiedKeys.add(verifiedKey)
        }
        Logger.i(
            "${storageManager.deviceId} - recovery key count: ${verifiedKeys.size}, Keys verified successfully"
        )
        return VerifiedKeysResult(
            verifiedKeys,
            null
        )
    }

    fun storeRecoveredKeys(
        decryptedKeys: HashMap<String, GenericRecoveryAlgorithmData>,
        bridge: NativeBridge,
        keys: ArrayList<KeyDescriptor>
    ): MPCRecoveryResult {
        try {
            // The bridge is told the expected key count for all keys before any data is stored.
            decryptedKeys.forEach { bridge.addExpectedKeyCount(it.key) }
            // Writes each key in a fixed order: size check, KeyInfo with the tenant id, MetaData,
            // optional AuxiliaryKeys, then Main. The first failure returns at once, and entries
            // already written are not rolled back here.
            decryptedKeys.forEach { (key, value) ->
                val decryptedKey = value.key
                // Each recovered key must be exactly 36 bytes, the raw key plus its algorithm
                // prefix.
                if (decryptedKey.size != 36) {
                    return MPCRecoveryResult(
                        false,
                        MPCRecoveryError.WrongSizeDecryptKey
                    )
                }

                var isStored = bridge.storeData(
                    MPCNameSpace.KeyInfo.namespace,
                    key,
                    bridge.tenantId.toByteArray()
                )
                if (!isStored) {
                    return MPCRecoveryResult(
                        false,
                        MPCRecoveryError.UnexpectedError("couldn't store data")
                    )
                }

                var data = value.metadata
                if (data == null || data.isEmpty()) {
                    return MPCRecoveryResult(
                        false,
                        MPCRecoveryError.EmptyMetaData
                    )
                }
                isStored = bridge.storeData(
                    MPCNameSpace.MetaData.namespace,
                    key,
                    data
                )

                if (!isStored) {
                    return MPCRecoveryResult(
                        false,
                        MPCRecoveryError.BuildMetaDataError
                    )
                }
                data = value.auxiliaryKey
                // Auxiliary keys exist only for entries made by addCMPKey, so plain keys skip this
                // namespace.
                if (data != null) {
                    isStored = bridge.storeData(
                        MPCNameSpace.AuxiliaryKeys.namespace,
                        key,
                        data
                    )
                    if (!isStored) {
                        return MPCRecoveryResult(
                            false,
                            MPCRecoveryError.MissingAuxiliaryKeysError
                        )
                    }
                }

                isStored = bridge.storeData(
                    MPCNameSpace.Main.namespace,
                    key,
                    decryptedKey
                )
                if (!isStored) {
                    return MPCRecoveryResult(
                        false,
                        MPCRecoveryError.UnexpectedError("Couldn't store recovered key:$key")
                    )
                }
            }
        } catch (e: Throwable) {
            Logger.e(e, "Failed to storeRecoveredKeys")
            return MPCRecoveryResult(
                false,
                MPCRecoveryError.UnexpectedError("couldn't store data")
            )
        }

        // On success the caller receives the key descriptors built in recoverMPCKeys.
        return MPCRecoveryResult(
            true,
            null,
            keys
        )
    }

    /**
     * Order follows backUpKeys. Backups with no entry in decryptedKeys are skipped, and the
     * algorithm index comes from each backup's algorithm name.
     */
    fun saveRecoveredKeys(
        backUpKeys: MutableList<EncryptedKeyResponse>,
        decryptedKeys: HashMap<String, GenericRecoveryAlgorithmData>
    ) {
        val keysToSave = arrayListOf<MPCKey>()
        backUpKeys.forEach { key ->
            val decryptedKey = decryptedKeys[key.keyId]?.key

            if (decryptedKey != null) {
                val mpcKey = MPCKey(
                    transaction = key.keyId,
                    privateKeyData = decryptedKey,
                    publicKey = key.publicKey,
                    algorithm = SignatureAlgorithm.from(key.algorithm).index
                )
                keysToSave.add(mpcKey)
            }
        }

        OnboardingParameters.getInstance().setBackUpPair(context, deviceId, keysToSave)
    }

    /**
     * Every argument is optional, and each one enables its own step: removing preference entries,
     * wiping a byte array, wiping verified values and map arrays, or destroying bridge references.
     */
    fun cleanup(
        preference: MemoryPasswordCryptoPreference? = null,
        decryptedBytes: ByteArray? = null,
        result: VerifiedKeysResult = VerifiedKeysResult(),
        decryptedKeys: HashMap<String, GenericRecoveryAlgorithmData>? = null,
        bridge: NativeBridge? = null
    ) {
        Logger.i("$${storageManager.deviceId} - cleanup")
        // With no preference given, a default one in the same group is created, so the "mpcKey"
        // entry is removed on every call.
        val newPreference: PasswordCryptoPreference = preference ?: createPreference(
            context,
            deviceId
        )

        newPreference.remove("mpcKey")
        // For each verified key, its preference entry is removed and its decrypted bytes are
        // wiped.
        result.verifiedKeys.forEach {
            newPreference.remove(it.backupKey.keyId)
            it.decryptedValue?.nullify()
        }
        decryptedBytes?.nullify()
        // Runs on every call, whatever the other arguments are.
        OnboardingParameters.getInstance().resetBackUpPair(deviceId)
        // Wipes the key, auxiliary key and metadata arrays of every map entry.
        decryptedKeys?.forEach {
            it.value.key.nullify()
            it.value.auxiliaryKey?.nullify()
            it.value.metadata?.nullify()
        }
        bridge?.destroyRefs()
    }

    /**
     * suspendCoroutine runs this body on the caller's thread. Every path resumes the continuation
     * exactly once, then returns from the lambda.
     */
    suspend fun recoverMPCKeys(
        password: CharArray,
        bridge: MPCNativeBridge
    ): MPCRecoveryResult = suspendCoroutine { continuation ->
        Logger.i("${storageManager.deviceId} - start recovery")
        val backUpKeys: MutableList<EncryptedKeyResponse> = storageManager.backUpKeys.value()
        Logger.i(
            "\$${storageManager.deviceId} - recovering ${backUpKeys.size} keys"
        )

        val verifiedKeysResult = verifyBackUpKeys(
            password = password,
            backUpKeys = backUpKeys
        )
        // Verification stopped early. The partial verified list goes to cleanup so its decrypted
        // values get wiped.
        if (verifiedKeysResult.error != null) {
            cleanup(bridge = bridge, result = verifiedKeysResult)
            continuation.resume(
                MPCRecoveryResult(
                    false,
                    verifiedKeysResult.error
                )
            )
            return@suspendCoroutine
        }

        val decryptedKeys = HashMap<String, GenericRecoveryAlgorithmData>()
        Logger.d({ "recovering keys:$backUpKeys" })

        val keys = arrayListOf<KeyDescriptor>()
        // A descriptor is built from each verified key's algorithm mapped to its SDK form. The
        // key's decrypted value is then checked for CMP data.
        verifiedKeysResult.verifiedKeys.forEach {
            val algorithm = SignatureAlgorithm.from(it.backupKey.algorithm)
            val sdkAlgorithm = SignatureAlgorithm.fromIndexToSDKAlgorithm(algorithm.index)
            val keyDescriptor = KeyDescriptor(
                keyId = it.backupKey.keyId,
                algorithm = sdkAlgorithm
            )
            keys.add(keyDescriptor)
            // An anonymous object is enough here, since only the interface's own default methods
            // are called.
            val keychainItemsProvider = object : CMPAuxiliaryKeysKeychainItemsProvider {}
            val cmp = keychainItemsProvider.getCMPDataIfPossible(
                context,
                storageManager,
                it.decryptedValue!!
            )

            if (cmp != null) { // CMP data was found for this key
                // CMP data with blank auxiliary keys fails the whole recovery, even if other keys
                // are fine.
                if (cmp.auxiliaryKeys.isBlank()) {
                    // if no auxiliary keys then fail recovery
                    cleanup(bridge = bridge, result = verifiedKeysResult)
                    continuation.resume(
                        MPCRecoveryResult(
                            false,
                            MPCRecoveryError.MissingAuxiliaryKeysError
                        )
                    )
                    return@suspendCoroutine
                }
                // CMP data found for an algorithm that is not CMP still uses the plain
                // decrypted-key path.
                if (!algorithm.isCMPAlgorithm) {
                    addDecryptedKey(it, algorithm, decryptedKeys)
                } else {
                    addCMPKey(cmp, it, decryptedKeys)
                    // Records that at least one CMP key is among the recovered keys.
                    storageManager.hasCMPKey.set(true)
                }
            } else {
                addDecryptedKey(it, algorithm, decryptedKeys)
            }
            Logger.i("${storageManager.deviceId} - set decrypted data")
        }
        Logger.i(
            "${storageManager.deviceId} - expected recovery key count: ${decryptedKeys.keys.size}"
        )

        // The recovery flags are set only if every key was stored in the bridge.
        val storeResult = storeRecoveredKeys(decryptedKeys, bridge, keys)
        if (storeResult.success) {
            saveRecoveredKeys(backUpKeys, decryptedKeys)
            storageManager.onboardedRecovery.set(true)
            storageManager.startedRegistration.set(true)
            Logger.i("${storageManager.deviceId} - Keys restored successfully")

        } else {
            Logger.e("${storageManager.deviceId} - Failed to storeRecoveredKeys: ${storeResult.error?.errorString}")
        }

        // Runs on success and failure alike, wiping the verified values and map arrays and
        // destroying bridge references before resuming.
        cleanup(bridge = bridge, result = verifiedKeysResult, decryptedKeys = decryptedKeys)
        continuation.resume(storeResult)
    }

}
