/*
 * Rebuilds full keys from MPC key shares and derives asset keys, with each operation creating an
 * MPCWrapper, storing it in the wrapper field and releasing it through destroy when it finishes.
 * deriveAssetKey decodes an extended private key and derives a child key synchronously, turning
 * any failure into a KeyData error. exportFullKeys walks every key share entry and recovers that
 * key. It checks the recovered public key against the stored one, encodes extended keys with one
 * shared chain code and writes the results into the caller's map. It then resumes its coroutine
 * with an aggregate result, and the whole export fails only when every key has failed.
 */
package com.pritelio.sdk.bl.takeover

import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.models.Bip44DerivationParams
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.client.preferences.base.toHexString
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.welcome.MPCTakeoverResult
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.FullKey
import com.pritelio.sdk.keys.KeyData
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref

/**
 * deviceId is used only as a log prefix here; the wrapper field holds the most recently created
 * wrapper, so calls on one instance share it.
 */
internal class MPCTakeoverRepo(private val deviceId: String) {
    private var wrapper: MPCWrapper? = null

    fun deriveAssetKey(
        extendedPrivateKey: String,
        bip44DerivationParams: Bip44DerivationParams
    ): KeyData {
        // Starts empty and is replaced on both the success and the catch path before being
        // returned.
        var derivedKey = KeyData()
        try {
            val mpcWrapper = createWrapper()
            // A null decode releases the wrapper and returns straight away with FailedToDeriveAssetKey.
            val decoded = mpcWrapper.getDecodedExtendedPrivateKey(extendedPrivateKey)
                ?: return KeyData(error = PritelioError.FailedToDeriveAssetKey).also { destroy() }
            // These casts throw if the decoded map lacks an entry or holds another type, and the
            // catch below turns that into FailedToDeriveAssetKey.
            val privateKey = decoded["privateKey"] as ByteArray
            val chainCode = decoded["chainCode"] as ByteArray
            val algorithm = decoded["algorithm"] as Int
            Logger.i("calling getDerivedAssetKey with algorithm: $algorithm")
            val derivedKeyArr =
                mpcWrapper.getDerivedAssetKey(privateKey, chainCode, algorithm, bip44DerivationParams)
            // A null result from getDerivedAssetKey passes null into KeyData rather than setting
            // an error.
            derivedKey = KeyData(derivedKeyArr?.toHexString())
        } catch (e: Throwable) {
            derivedKey = KeyData(error = PritelioError.FailedToDeriveAssetKey)
        }
        // Runs after both the success and the catch path, so the wrapper is released after every
        // derivation.
        destroy()
        return derivedKey
    }

    /**
     * Recovers the full keys from the mobile and cloud key shares.
     * @param keyShareDataWrappers - map of keyId to KeyShareDataWrapper object that contains key data.
     * @param chainCodeHex - hex encoded chain code for encoding
     * @param fullKeysMap - map of keyId to fullKey, filled with the exported keys
     * @return MPCTakeoverResult object that contains the exported full keys and/or the export error
     */
    suspend fun exportFullKeys(
        keyShareDataWrappers: HashMap<String, KeyShareDataWrapper>,
        chainCodeHex: String,
        fullKeysMap: HashMap<String, FullKey>
    ): MPCTakeoverResult =
        suspendCoroutine { continuation ->
            Logger.i("$deviceId - start exportFullKeys")
            // Everything runs inside one try, so a throw anywhere, including a malformed
            // chainCodeHex, still reaches the catch that resumes the continuation.
            try {
                val keyIds = keyShareDataWrappers.keys
                Logger.i("$deviceId - keyIds: $keyIds")
                // A boxed counter lets failExportFullKey increment it; each failure path below
                // bumps it once and then skips that key.
                val countKeyWithError = Ref.IntRef()
                val chainCode = chainCodeHex.fromHexString()

                val wrapper = createWrapper()
                for ((keyId, keyShareData: KeyShareDataWrapper) in keyShareDataWrappers) {
                    val signatureAlgorithm = SignatureAlgorithm.fromAlgorithm(keyShareData.algorithm)
                    val cppAlgorithmIndex = signatureAlgorithm.cppAlgorithmIndex

                    // AdditiveMPC - recover key operation
                    val recoverAdditiveMpcKeyResult =
                        wrapper.getRecoveredAdditiveMpcKey(
                            index = cppAlgorithmIndex,
                            mobileKeyShareData = keyShareData.mobileKeyShareData,
                            cloudKeyShares = keyShareData.cloudKeyShares.toTypedArray()
                        )
                    // A null or empty map from the recovery means this key failed; the loop moves
                    // on to the remaining keys.
                    if (recoverAdditiveMpcKeyResult == null || recoverAdditiveMpcKeyResult.isEmpty()) {
                        Logger.e("$deviceId - Failed to export full key $keyId. recoverAdditiveMpcKeyResult is empty")
                        failExportFullKey(fullKeysMap, countKeyWithError, keyId, PritelioError.FailedToExportKey)
                        continue
                    }
                    val recoveredPrivateKey = recoverAdditiveMpcKeyResult["privateKey"] as ByteArray?
                    val recoveredPublicKey = recoverAdditiveMpcKeyResult["publicKey"] as ByteArray?

                    if (recoveredPrivateKey == null) {
                        Logger.e("$deviceId - Failed to export full keys. recoveredPrivateKey is null")
                        failExportFullKey(fullKeysMap, countKeyWithError, keyId, PritelioError.FailedToExportKey)
                        continue
                    } else if (recoveredPublicKey == null) {
                        Logger.e("$deviceId - Failed to export full keys. recoveredPublicKey is null")
                        failExportFullKey(fullKeysMap, countKeyWithError, keyId, PritelioError.FailedToExportKey)
                        continue
                    } else {
                        // Local check if recovered public key is different from the original public key
                        val originalPublicKey = keyShareData.publicKey
                        val recoveredPublicKeyHex = recoveredPublicKey.toHexString()
                        // Exact string comparison of the stored public key with the recovered
                        // key's hex; a mismatch marks the key with PublicKeysDiscrepancyError
                        // instead of exporting it.
                        if (originalPublicKey != recoveredPublicKeyHex) {
                            Logger.e("$deviceId - Failed to export full keys. recoveredPublicKey is not equal to originalPublicKey")
                            Logger.d({ "$deviceId - originalPublicKey: $originalPublicKey" })
                            Logger.d({ "$deviceId - recoveredPublicKey: $recoveredPublicKeyHex" })
                            failExportFullKey(fullKeysMap, countKeyWithError, keyId, PritelioError.PublicKeysDiscrepancyError)
                            continue
                        }
                        // A null encoding becomes an empty string and is not counted as a key
                        // error.
                        val encodedExtendedPrivateKey = wrapper.getEncodedExtendedPrivateKey(
                            recoveredPrivateKey, chainCode = chainCode, index = cppAlgorithmIndex
                        ) ?: ""

                        val encodedExtendedPublicKey = wrapper.getEncodedExtendedPublicKey(
                            recoveredPublicKey, chainCode = chainCode, index = cppAlgorithmIndex
                        ) ?: ""

                        val mappedAlgorithm = SignatureAlgorithm.fromIndexToSDKAlgorithm(keyShareData.algorithm)
                        val fullKey = FullKey(
                            keyId = keyId,
                            encodedPrivateKey = encodedExtendedPrivateKey,
                            encodedPublicKey = encodedExtendedPublicKey,
                            algorithm = mappedAlgorithm
                        )
                        // Replaces any earlier entry for this key, including one that carried an
                        // error.
                        if (fullKeysMap.containsKey(keyId)) {
                            fullKeysMap.remove(keyId)
                        }
                        fullKeysMap.put(keyId, fullKey)
                    }
                }
                // Example: three keys with one failure gives 1 against 3, so the result is a
                // success holding all map values; an empty input gives 0 against 0 and reports
                // FailedToExportKeys.
                if (countKeyWithError.element == keyIds.size) {
                    Logger.w("$deviceId - We can't continue with exportFullKeys. All keys has errors")
                    completeWithResult(
                        continuation,
                        false,
                        PritelioError.FailedToExportKeys,
                        fullKeysMap.values.toSet()
                    )
                } else {
                    completeWithResult(continuation, true, null, fullKeysMap.values.toSet())
                }
            } catch (e: Throwable) {
                // Marks every entry already in the map, including keys exported earlier in this
                // call, with the error before completing.
                failExportFullKeys(fullKeysMap, PritelioError.FailedToExportKeys)
                completeWithResult(continuation, false, PritelioError.FailedToExportKeys, fullKeysMap.values.toSet())
            }
        }

    /**
     * Destroys the wrapper before resuming, so it is released by the time the suspended caller
     * continues.
     */
    private fun completeWithResult(
        continuation: Continuation<MPCTakeoverResult>,
        isSuccess: Boolean,
        error: PritelioError?,
        fullKeys: Set<FullKey>
    ) {
        destroy()
        continuation.resume(MPCTakeoverResult(isSuccess, error, fullKeys))
    }

    private fun failExportFullKey(
        fullKeysMap: HashMap<String, FullKey>,
        countKeyWithError: Ref.IntRef,
        keyId: String,
        error: PritelioError
    ) {
        Logger.e("$deviceId - failed exportFullKey $keyId. Error:$error")
        // Only updates a key already present in the caller's map; a key with no entry stays absent
        // from the result and is only counted.
        fullKeysMap[keyId]?.error = error
        countKeyWithError.element++
    }

    private fun failExportFullKeys(fullKeysMap: HashMap<String, FullKey>, error: PritelioError) {
        Logger.e("$deviceId - failed exportFullKeys. Error:$error")
        fullKeysMap.values.forEach {
            it.error = error
        }
    }

    /**
     * Calling this again with no wrapper only logs, because the null-safe call skips destroyRefs.
     */
    internal fun destroy() {
        Logger.i("$deviceId - destroy")
        wrapper?.destroyRefs()
        wrapper = null
    }

    private fun createWrapper(): MPCWrapper {
        return MPCWrapper().also {
            // Records the new wrapper so that destroy can release it later.
            wrapper = it
        }
    }
}
