/*
 * Stores MPC secret keys, each with an optional auxiliary key, in the key storage supplied by the
 * provider, and reads them back. setKeys pairs each secret with its auxiliary key, serializes the
 * pair to UTF-8 JSON and hands the bytes to setSync, which turns the storage callback into a
 * suspending result. Only after a full success are the ids added to the provider's recorded id
 * set. getKeysOrNull reads that set and loads every listed id through getKeys, which deserializes
 * each entry back into the two maps, while contains and remove pass straight through to the
 * storage.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.preferences.base.isZeroBytes
import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.client.preferences.base.PasswordPreferenceResult
import com.pritelio.client.preferences.base.json.PreferenceSerializer
import com.pritelio.client.preferences.preferences.JsonSerializer
import com.pritelio.sdk.bl.core.storage.SecretKeyIdsProvider
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKey
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys
import com.pritelio.sdk.bl.core.storage.preferences.KeyStorageErrorHandler
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class MPCSecretPreference(private val secretKeysProvider: SecretKeyIdsProvider) {

    private val mpcSecretKey = MPCSecretKey()
    /**
     * This Gson-backed serializer writes each stored entry in setKeys and reads it back in
     * getKeys.
     */
    private val serializer: PreferenceSerializer<MPCSecretKey> =
        JsonSerializer(object : TypeToken<MPCSecretKey>() {}.type)

    private suspend fun setSync(keys: HashMap<String, ByteArray>): PasswordPreferenceResult<Boolean> =
        suspendCoroutine { cont ->
            val keyStorage = secretKeysProvider.keyStorage

            // The coroutine resumes once, either inside this callback or in the null-storage
            // branch below.
            keyStorage?.store(keys) { keyStorageMap ->
                var keyStorageErrorHandlerCode: Int =
                    KeyStorageErrorHandler.KeyStorageError.NO_ERROR.errorCode

                // Any false entry marks the whole store as failed, so {a=true, b=false} yields
                // false with FAILED_TO_STORE even though a was written.
                keyStorageMap.forEach {
                    if (!it.value) {
                        Logger.e("Failed to store key: ${it.key}")
                        keyStorageErrorHandlerCode =
                            KeyStorageErrorHandler.KeyStorageError.FAILED_TO_STORE.errorCode
                    }
                }

                val isSuccess =
                    keyStorageErrorHandlerCode == KeyStorageErrorHandler.KeyStorageError.NO_ERROR.errorCode

                cont.resume(
                    PasswordPreferenceResult(
                        isSuccess,
                        PasswordError.from(keyStorageErrorHandlerCode)
                    )
                )
            } ?: run {
                Logger.e("Failed to store keys, keyStorage is null")
                cont.resume(
                    PasswordPreferenceResult(
                        false,
                        PasswordError.PasswordErrorUnknown
                    )
                )
            }
        }

    suspend fun getKeyOrNull(keyId: String): PasswordPreferenceResult<MPCSecretKeys> = getKeys(hashSetOf(keyId))
    /**
     * Loads every id recorded by setKeys; when none are recorded, getKeys returns the
     * MissingKeyIds error.
     */
    suspend fun getKeysOrNull(): PasswordPreferenceResult<MPCSecretKeys> = getKeys(secretKeysProvider.mpcSecretKeyIds.value())

    suspend fun getKeys(keyIds: Set<String>): PasswordPreferenceResult<MPCSecretKeys> =
        suspendCoroutine { cont ->
            if(keyIds.isEmpty()){
                val error = PasswordError.MissingKeyIds
                Logger.e("Failed to load keys, $error")
                cont.resume(
                    PasswordPreferenceResult(MPCSecretKeys(), error)
                )
            } else{
                val keyStorage = secretKeysProvider.keyStorage
                keyStorage?.load(keyIds) { loadedKeysMap ->
                    val mpcSecretKeysMap = HashMap<String, ByteArray>()
                    val auxiliaryKeysMap = HashMap<String, ByteArray>()
                    val mpcSecretKeys = MPCSecretKeys(mpcSecretKeysMap, auxiliaryKeys = auxiliaryKeysMap)

                    keyIds.forEach { keyId ->
                        val loadedKey = loadedKeysMap[keyId]
                        // A missing or all-zero entry is kept as empty arrays in both maps, so the
                        // id still appears in the result.
                        if (loadedKey == null || loadedKey.isZeroBytes()) {
                            Logger.e("Failed to load key: $keyId")
                            mpcSecretKeysMap[keyId] = ByteArray(0)
                            auxiliaryKeysMap[keyId] = ByteArray(0)
                        } else {
                            // A value that fails to deserialize is only logged, which leaves that
                            // id out of both maps. A null secret or auxiliary key likewise leaves
                            // the id out of that map.
                            runCatching {
                                val key = loadedKey.toString(Charsets.UTF_8)
                                val mpcSecretKey =
                                    serializer.deserialize(key) as MPCSecretKey
                                mpcSecretKey.secret?.let {
                                    mpcSecretKeysMap[keyId] = it
                                }
                                mpcSecretKey.auxiliaryKey?.let {
                                    auxiliaryKeysMap[keyId] = it
                                }
                            }.onFailure {
                                Logger.i("Unable to deserialize value, key: $keyId")
                            }
                        }
                    }
                    // Resumes without an error even when some keys failed; those failures show
                    // only as empty or absent entries.
                    cont.resume(PasswordPreferenceResult(mpcSecretKeys))
                } ?: run {
                    Logger.e("Failed to load key, keyStorage is null")
                    cont.resume(
                        PasswordPreferenceResult(
                            MPCSecretKeys(),
                            PasswordError.MissingKeyStorageImplementation
                        )
                    )
                }

            }

        }

    suspend fun setKeys(keys: MPCSecretKeys): PasswordPreferenceResult<Boolean> {
        val secretKeys = keys.mpcSecretKeys
        val auxiliaryKeys = keys.auxiliaryKeys
        // Only ids present in the secret map are stored. With secrets {a, b} and auxiliary keys
        // {a, c}, a is stored with both, b with a null auxiliary key, and c is dropped.
        val mpcSecretKeys = secretKeys.mapValues { (key, secret) ->
            MPCSecretKey(key, secret, auxiliaryKeys[key])
        }
        val jsonKeys = mpcSecretKeys.mapValues {
            serializer.serialize(it.value).toByteArray(charset = Charsets.UTF_8)
        }
        val result = setSync(HashMap(jsonKeys))

        if (result.result == true) {
            Logger.i("Successfully saved keys. Saving key Ids")
            // The ids are merged into the already recorded set, so earlier ids stay and repeats
            // collapse.
            val newKeyIds = secretKeysProvider.mpcSecretKeyIds.value()
            newKeyIds.addAll(keys.mpcSecretKeys.keys)
            secretKeysProvider.mpcSecretKeyIds.set(newKeyIds)
        }
        return result
    }

    fun contains(keyIds: Set<String>, callback: (Map<String, Boolean>) -> Unit) {
        // With no key storage the call does nothing and the callback is never invoked.
        secretKeysProvider.keyStorage?.contains(keyIds, callback)
    }

    fun remove(keyIds: Set<String>, callback: (Map<String, Boolean>) -> Unit) {
        secretKeysProvider.keyStorage?.remove(keyIds, callback)
    }

}
