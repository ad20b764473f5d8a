/*
 * Runs the end-user key takeover and the export of full keys, built from local MPC secret shares
 * plus cloud shares, reporting progress as takeover events and the outcome as a set of FullKey
 * given to a callback. takeover signs a request carrying the in-memory RSA public key, asks the
 * server to start takeover, then passes the request id to TakeoverService and reacts to its
 * PENDING, SUCCESS, TIMEOUT or FAILURE results. On SUCCESS the chain code and cloud shares flow
 * into exportFullKeysSync, which checks each requested key before MPCTakeoverRepo assembles full
 * keys. Finished takeovers pass through completeExport, which clears the takeover key and stops
 * polling.
 */
package com.pritelio.sdk.bl.takeover

import com.pritelio.client.mpcwrapper.models.Bip44DerivationParams
import com.pritelio.client.mpcwrapper.toPemPublicKey
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.client.preferences.base.isZeroBytes
import com.pritelio.client.preferences.preferences.RSAMemoryPasswordCryptoPreference
import com.pritelio.sdk.bl.core.mpc.keychainprovider.ExistingKeysKeychainItemProvider
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.models.TakeoverPayload
import com.pritelio.sdk.bl.core.server.models.TakeoverRequestBody
import com.pritelio.sdk.bl.core.server.polling.PollingMessagesManager
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.welcome.MPCTakeoverResult
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.FullKey
import com.pritelio.sdk.keys.KeyData
import com.pritelio.sdk.keys.KeyStatus
import com.pritelio.sdk.keys.KeyTakeoverStatus
import java.security.KeyPair
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Acts as its own coroutine scope, so launch in takeover and exportFullKeys starts work on the IO
 * dispatcher as a child of the repo's job. The RSA preference supplies the key pair whose public
 * half is sent to the server, and it is where the takeover key is removed when a takeover ends.
 */
class TakeoverRepo(private val rsaEncrypter: RSAMemoryPasswordCryptoPreference) : CoroutineScope {
    companion object {
        /**
         * Entry name that clearTakeoverKey removes from the RSA preference on each path that ends
         * a takeover, whatever the outcome.
         */
        const val TAKEOVER_KEY = "takeoverKey"

        /**
         * Sets the overall error and puts it on each key of the set, which is all the callback gets.
         */
        private fun failExportWithError(deviceId: String, result: MPCTakeoverResult, repo: TakeoverRepo, callback: (Set<FullKey>) -> Unit, error: PritelioError) {
            Logger.e("$deviceId - failed exportFullKeys. Error:$error")
            result.error = error
            result.fullKeysSet.forEach { it.error = error }
            repo.deliverResult(result, callback)
        }

        /**
         * Records the error on the one key and returns the count plus one; callers must store the
         * returned value because the Int argument is a copy. The count still grows if keyId has no
         * entry in the map.
         */
        private fun markKeyExportError(deviceId: String, keys: HashMap<String, FullKey>, errorKeys: Int, keyId: String, error: PritelioError): Int {
            Logger.e("$deviceId - failed exportFullKeys. Error:$error")
            keys[keyId]?.error = error
            return errorKeys + 1
        }

        /**
         * Unlike failExportWithError it leaves the per-key errors as they are, so the callback
         * sees whatever the export set on each key; only the log shows the overall error.
         */
        private fun reportExportFailure(deviceId: String, repo: TakeoverRepo, callback: (Set<FullKey>) -> Unit, result: MPCTakeoverResult) {
            Logger.e("$deviceId - failed exportFullKeys. Error:${result.error}")
            repo.deliverResult(result, callback)
        }

        /**
         * Looks up the stored MPC secret items for the given ids; an error reported by the
         * provider is only logged, and the caller treats a null or empty map as missing private
         * keys.
         */
        private fun loadKeychainItems(storageManager: StorageManager, keyIds: Set<String>): HashMap<String, MPCSecretKeys>? {
            return ExistingKeysKeychainItemProvider().getKeys(storageManager, keyIds) { error ->
                error?.let { Logger.e("Failed to loadKeychainItems, error:$it") }
            }
        }
    }

    /**
     * Overwrites any earlier error on every key registered so far; on an empty map it does
     * nothing, and completeExport then falls back to a single error key.
     */
    private fun applyErrorToKeys(keys: HashMap<String, FullKey>, error: PritelioError) {
        keys.values.forEach { it.error = error }
    }

    /**
     * Sends one event per key: TIMEOUT for KeyTakeoverTimeout, ERROR for any other error, SUCCESS
     * when the key has none. An empty set yields one ERROR event with no key id or algorithm.
     */
    private fun sendKeyTakeoverEvents(storageManager: StorageManager, keysResult: Set<FullKey>) {
        if (keysResult.isEmpty()) {
            EventManager.sendKeyTakeoverEvent(storageManager.context, storageManager.deviceId, null, null, KeyTakeoverStatus.ERROR, PritelioError.FailedToTakeoverKeys)
        } else {
            keysResult.forEach { key ->
                var status = KeyTakeoverStatus.SUCCESS
                if (key.error == PritelioError.KeyTakeoverTimeout) {
                    status = KeyTakeoverStatus.TIMEOUT
                } else if (key.error != null) {
                    status = KeyTakeoverStatus.ERROR
                }
                EventManager.sendKeyTakeoverEvent(storageManager.context, storageManager.deviceId, key.keyId, key.algorithm, status, key.error)
            }
        }
    }

    /**
     * Derives an asset key on the calling thread and always passes the KeyData to the callback,
     * error or not; an error is logged twice, once by its errorString and once whole.
     */
    @Suppress("DuplicatedCode")
    fun deriveAssetKey(
        deviceId: String,
        extendedPrivateKey: String,
        bip44DerivationParams: Bip44DerivationParams,
        callback: (KeyData) -> Unit
    ) {
        Logger.i("$deviceId - started deriveAssetKey")

        val asset = MPCTakeoverRepo(deviceId).deriveAssetKey(extendedPrivateKey, bip44DerivationParams)
        asset.error?.let { error ->
            Logger.e("$deviceId - failed to deriveAssetKey. Error:${error.errorString}")
        } ?: run {
            Logger.i("$deviceId - completed deriveAssetKey")
        }
        asset.error?.let {
            Logger.e("$deviceId - derived key error:$it")
        }
        callback(asset)
    }

    @Suppress("DuplicatedCode")
    internal fun takeover(
        storageManager: StorageManager,
        callback: (Set<FullKey>) -> Unit
    ) {
        val deviceId = storageManager.deviceId
        Logger.i("$deviceId - started takeover")

        // Filled only when TakeoverService reports PENDING, so a failure before that leaves it
        // empty and the caller gets the single fallback key made by completeExport.
        val fullKeys = HashMap<String, FullKey>()
        // Stays empty until the server responds; the result handler and the catch block read it so
        // completeExport can stop polling for this request.
        var requestId: String = ""

        launch {
            withContext(coroutineContext) {
                try {
                    val context = storageManager.context
                    EventManager.sendKeyTakeoverEvent(context, deviceId, null, null, KeyTakeoverStatus.INITIATED)

                    // Without a finished MPC setup there is nothing to take over, so the flow ends
                    // here and the callback receives one FullKey carrying MissingAlgorithms.
                    if (storageManager.mpcCompleted().not()) {
                        Logger.e("$deviceId - failed to takeover. MPC not completed, there are no keys to takeover")

                        val error = PritelioError.MissingAlgorithms
                        EventManager.sendKeyTakeoverEvent(context, deviceId, null, null, KeyTakeoverStatus.ERROR, error)
                        completeExport(storageManager, null, callback, error, requestId)
                        return@withContext
                    }

                    val keyPair: KeyPair = rsaEncrypter.keyPair
                    val signatureProvider = storageManager.keyedSignatureProvider

                    // Expiry is Unix time in seconds plus 45; for example a clock of
                    // 1,700,000,000,500 ms gives 1,700,000,045, and this value goes into the
                    // signed payload.
                    val exp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + 45
                    val publicKeyPem = keyPair.public.encoded.toPemPublicKey()

                    val payload = TakeoverPayload(
                        publicKeyPem,
                        exp
                    )
                    // Signs the payload with the storage manager's keyed signature provider; any
                    // exception here is caught by the outer catch and ends the takeover with
                    // FailedToTakeoverKeys.
                    val body = TakeoverRequestBody().sign(signatureProvider, payload)

                    // runBlocking holds this IO thread until the HTTP call returns; a thrown
                    // exception becomes a null response, which the check below treats as a failed
                    // request.
                    val response = runBlocking {
                        withContext(Dispatchers.IO) {
                            try {
                                Api.with(storageManager).requestEndUserTakeover(body).execute()
                            } catch (error: Throwable) {
                                Logger.e(error, "$deviceId - failed to requestEndUserTakeover")
                                null
                            }
                        }
                    }

                    val takeoverResponse = response?.body()
                    requestId = takeoverResponse?.requestId ?: ""

                    // Fails on an unsuccessful response, a missing body, an empty request id or an
                    // empty key list; for example a successful response with keys but no requestId
                    // ends here with FailedToRequestEndUserTakeover.
                    if ((response != null && !response.isSuccessful) || takeoverResponse == null || requestId.isEmpty() || takeoverResponse.keys.isEmpty()) {
                        Logger.e("$deviceId - failed to requestEndUserTakeover. requestId is missing. $response")

                        val error = PritelioError.FailedToRequestEndUserTakeover
                        EventManager.sendKeyTakeoverEvent(context, deviceId, null, null, KeyTakeoverStatus.ERROR, error)
                        completeExport(storageManager, null, callback, error, requestId)
                        return@withContext
                    }

                    val keys = takeoverResponse.keys
                    Logger.i("$deviceId - received :$requestId, keys: $keys")

                    // The result handler reads fullKeys and requestId from the enclosing scope;
                    // keys enter fullKeys only through a PENDING result, so later TIMEOUT or
                    // FAILURE results can mark them.
                    TakeoverService(context, deviceId, storageManager.keyedSignatureProvider).takeover(
                        requestId,
                        rsaEncrypter
                    ) { result ->
                        when (result) {
                            is TakeoverResult.PENDING -> {
                                // Starts polling MPC messages for this request while cloud shares
                                // are awaited; SUCCESS, TIMEOUT and FAILURE each lead to
                                // stopPollingMessages for the same request id.
                                PollingMessagesManager.listenForMPCMessages(context, deviceId, requestId, true)
                                takeoverResponse.keys.forEach { takeoverKey ->
                                    val keyId = takeoverKey.keyId
                                    val algorithm = takeoverKey.algorithm
                                    // The server names algorithms as strings, so the name mapping
                                    // is used here, while the export maps the stored backup's
                                    // algorithm with fromIndexToSDKAlgorithm.
                                    val algorithmSDK = SignatureAlgorithm.fromNameToSDKAlgorithm(algorithm)

                                    EventManager.sendKeyTakeoverEvent(context, deviceId, keyId, algorithmSDK, KeyTakeoverStatus.CLOUD_SHARES_REQUESTED)
                                    fullKeys[keyId] = FullKey(keyId = keyId, algorithm = algorithmSDK)
                                }
                            }
                            is TakeoverResult.SUCCESS -> {
                                Logger.i("$deviceId -  Takeover success - calling export full keys")
                                PollingMessagesManager.stopPollingMessages(deviceId, requestId)
                                // Export runs synchronously inside this handler, and its
                                // completeExport call passes no request id because polling was
                                // already stopped just above.
                                handleTakeoverAndExportKeys(storageManager, result, callback)
                            }
                            is TakeoverResult.TIMEOUT -> {
                                Logger.e("$deviceId - Failed takeover timeout: ${result.duration}")
                                EventManager.sendKeyTakeoverEvent(context, deviceId, null, null, KeyTakeoverStatus.TIMEOUT, PritelioError.KeyTakeoverTimeout)
                                applyErrorToKeys(fullKeys, PritelioError.KeyTakeoverTimeout)
                                // No error is passed to completeExport, so if no PENDING result
                                // came first the single fallback key carries FailedToTakeoverKeys
                                // rather than KeyTakeoverTimeout.
                                completeExport(storageManager, fullKeys.values.toSet(), callback, requestId = requestId)
                            }
                            is TakeoverResult.FAILURE -> {
                                Logger.e("$deviceId - Failed takeover: ${result.message}")
                                EventManager.sendKeyTakeoverEvent(context, deviceId, null, null, KeyTakeoverStatus.ERROR, PritelioError.FailedToTakeoverKeys)
                                applyErrorToKeys(fullKeys, PritelioError.FailedToTakeoverKeys)
                                completeExport(storageManager, fullKeys.values.toSet(), callback, requestId = requestId)
                            }
                        }
                    }
                } catch (error: Throwable) {
                    // Any exception thrown during setup or in the result handler ends the flow
                    // here, marking every key registered so far with FailedToTakeoverKeys.
                    Logger.e(error, "Failed to takeover")

                    val context = storageManager.context
                    EventManager.sendKeyTakeoverEvent(context, deviceId, null, null, KeyTakeoverStatus.ERROR, PritelioError.FailedToTakeoverKeys)

                    applyErrorToKeys(fullKeys, PritelioError.FailedToTakeoverKeys)
                    completeExport(storageManager, fullKeys.values.toSet(), callback, requestId = requestId)
                }
            }
        }
    }

    private fun handleTakeoverAndExportKeys(
        manager: StorageManager,
        result: TakeoverResult.SUCCESS,
        callback: (Set<FullKey>) -> Unit
    ) {
        // The requested ids are exactly the keys of the cloud share map, so a key listed in the
        // takeover response but absent from cloudKeyShares is not exported.
        val chainCodeHex = result.takeoverData.chainCode
        val cloudKeyShares = result.takeoverData.cloudKeyShares

        // isTakeover true makes the export send CLOUD_SHARES_VERIFIED for each valid key; per-key
        // outcome events are then sent before the user callback runs.
        exportFullKeysSync(manager, cloudKeyShares.keys, cloudKeyShares, chainCodeHex, true) { fullKeys ->
            sendKeyTakeoverEvents(manager, fullKeys)
            completeExport(manager, fullKeys, callback)
        }
    }

    private fun completeExport(
        manager: StorageManager,
        fullKeys: Set<FullKey>?,
        callback: (Set<FullKey>) -> Unit,
        error: PritelioError = PritelioError.FailedToTakeoverKeys,
        requestId: String? = null
    ) {
        // Cleanup runs before the callback, so the takeover key is already gone when the caller
        // learns the result.
        clearTakeoverKey(manager)
        requestId?.let {
            PollingMessagesManager.stopPollingMessages(manager.deviceId, requestId)
        }
        val keys = fullKeys ?: emptySet()
        // The caller never receives an empty set: for example a null set with error
        // MissingAlgorithms becomes one FullKey with no id carrying MissingAlgorithms.
        val keysWithErrors = if (keys.isEmpty()) hashSetOf(FullKey(error = error)) else keys
        callback(keysWithErrors)
    }

    private fun clearTakeoverKey(manager: StorageManager) {
        Logger.i("$" + "${manager.deviceId} - cleanup")
        rsaEncrypter.remove(TAKEOVER_KEY)
        Logger.i("${manager.deviceId} - removing key from memory")
    }

    internal fun exportFullKeysSync(
        manager: StorageManager,
        requestedIds: Set<String>,
        cloudHexKeyShares: Map<String, Set<String>>,
        chainCodeHex: String,
        isTakeover: Boolean,
        callback: (Set<FullKey>) -> Unit
    ) {
        val deviceId = manager.deviceId
        Logger.i("$deviceId - started exportFullKeys")

        val keyIdToAlgorithm = HashMap<String, Algorithm>()
        // Only READY descriptors with both an id and an algorithm supply an algorithm; a requested
        // id outside that set still gets a FullKey, but with a null algorithm.
        val keys = manager.keyDescriptorSet.value()
        keys
            .filter { it.keyStatus == KeyStatus.READY }
            .forEach { key ->
                val keyId = key.keyId ?: return@forEach
                val algorithm = key.algorithm ?: return@forEach
                keyIdToAlgorithm[keyId] = algorithm
            }

        val fullKeys = HashMap<String, FullKey>()
        requestedIds.forEach { keyId ->
            val algorithm = keyIdToAlgorithm[keyId]
            fullKeys[keyId] = FullKey(keyId = keyId, algorithm = algorithm)
        }
        // Starts as a failure holding every requested key, so early exits still report each
        // requested id.
        var result = MPCTakeoverResult(success = false, fullKeysSet = fullKeys.values.toSet())

        var keysWithErrors = 0

        try {
            // Checks run from shared inputs down to per-key data; a failed shared check marks
            // every key with the same error through failExportWithError.
            if (chainCodeHex.isEmpty()) {
                failExportWithError(deviceId, result, this, callback, PritelioError.MissingChainCode)
                return
            }

            val keychainItems = loadKeychainItems(manager, requestedIds)
            if (keychainItems.isNullOrEmpty()) {
                failExportWithError(deviceId, result, this, callback, PritelioError.MissingPrivateKeys)
                return
            }
            // Secret shares for all keys are read from the one item stored under the manager's own
            // keyId, as a map from key id to share.
            val keychainItem = keychainItems[manager.keyId]
            val keyShares = keychainItem?.mpcSecretKeys
            if (keyShares.isNullOrEmpty()) {
                failExportWithError(deviceId, result, this, callback, PritelioError.MissingPrivateKeys)
                return
            }
            val backUp = manager.backUpPair.value()
            if (backUp.isEmpty()) {
                failExportWithError(deviceId, result, this, callback, PritelioError.MissingPublicKeys)
                return
            }
            // Public backups are matched to key ids through their transaction field; if two
            // entries share a transaction, the later one wins.
            val mpcKeysById = backUp.associateBy { it.transaction }
            val keyShareDataWrappers = HashMap<String, KeyShareDataWrapper>()
            // Each requested key is checked in turn; the first failed check records its error,
            // increments keysWithErrors and moves to the next key, so each key gets at most one
            // such error.
            requestedIds.forEach { keyId ->
                val cloudHexKeyShareList = ArrayList<ByteArray>()
                val keyShare = keyShares[keyId]

                if (keyShare == null || keyShare.isZeroBytes()) {
                    Logger.e("Missing secret private key for keyId: $keyId")
                    keysWithErrors = markKeyExportError(deviceId, fullKeys, keysWithErrors, keyId, PritelioError.MissingPrivateKey)
                    return@forEach
                }

                val mpcKey = mpcKeysById[keyId]
                val publicKey = mpcKey?.publicKey

                if (mpcKey == null || publicKey == null || publicKey.isEmpty()) {
                    Logger.e("Missing public key for keyId: $keyId")
                    keysWithErrors = markKeyExportError(deviceId, fullKeys, keysWithErrors, keyId, PritelioError.MissingPublicKey)
                    return@forEach
                }

                if (mpcKey.algorithm == null) {
                    Logger.e("Missing algorithm for keyId: $keyId")
                    keysWithErrors = markKeyExportError(deviceId, fullKeys, keysWithErrors, keyId, PritelioError.MissingAlgorithms)
                    return@forEach
                }

                val cloudHexKeyShare = cloudHexKeyShares[keyId]
                if (cloudHexKeyShare.isNullOrEmpty()) {
                    Logger.e("Missing cloud Hex KeyShares for keyId: $keyId")
                    keysWithErrors = markKeyExportError(deviceId, fullKeys, keysWithErrors, keyId, PritelioError.MissingCloudPrivateKeys)
                    return@forEach
                }

                // An empty share skips the whole key, not just that share
                for (hexShare in cloudHexKeyShare) {
                    if (hexShare.isEmpty()) {
                        Logger.e("Missing cloud Hex KeyShare for keyId: $keyId")
                        keysWithErrors = markKeyExportError(deviceId, fullKeys, keysWithErrors, keyId, PritelioError.MissingCloudPrivateKeys)
                        return@forEach
                    }
                    // Each cloud share is decoded from hex into bytes, keeping the set's iteration
                    // order in the list.
                    cloudHexKeyShareList.add(hexShare.fromHexString())
                }

                // Keys without an algorithm were skipped by the earlier null check, so this value
                // is not null here.
                val algorithm = mpcKey.algorithm!!
                keyShareDataWrappers[keyId] = KeyShareDataWrapper(
                    keyId,
                    algorithm,
                    publicKey,
                    keyShare,
                    cloudHexKeyShareList
                )

                val algorithmSDK = SignatureAlgorithm.fromIndexToSDKAlgorithm(algorithm)
                if (isTakeover) {
                    EventManager.sendKeyTakeoverEvent(manager.context, deviceId, keyId, algorithmSDK, KeyTakeoverStatus.CLOUD_SHARES_VERIFIED)
                }
            }

            // Export goes on if at least one key passed; for example with 3 requested and 2
            // failing, only the remaining key is exported and the other two keep their errors.
            // With no requested ids and all shared checks passed, 0 equals 0 and an empty set is
            // delivered.
            if (keysWithErrors == requestedIds.size) {
                Logger.w("$deviceId - We can't continue with exportFullKeys. All keys has errors")
                result = MPCTakeoverResult(success = false, fullKeysSet = fullKeys.values.toSet())
                deliverResult(result, callback)
                return
            }

            // This blocks the calling thread until export finishes. Only keys that passed every
            // check are in keyShareDataWrappers, and fullKeys is passed along so per-key results
            // land on the same objects.
            result = runBlocking { MPCTakeoverRepo(deviceId).exportFullKeys(keyShareDataWrappers, chainCodeHex, fullKeys) }
            // A failed result still reaches the callback through reportExportFailure, carrying the
            // per-key errors the export set.
            if (result.success) {
                Logger.i("${manager.deviceId} - completed exportFullKeys")
                deliverResult(result, callback)
            } else {
                reportExportFailure(deviceId, this, callback, result)
            }
        } catch (error: Throwable) {
            Logger.e(error, "Failed to export full keys")
            // An exception anywhere above replaces every per-key error with FailedToExportKeys,
            // including keys that had passed their checks.
            fullKeys.values.forEach { it.error = PritelioError.FailedToExportKeys }
            result = MPCTakeoverResult(false, PritelioError.FailedToExportKeys, fullKeys.values.toSet())
            reportExportFailure(deviceId, this, callback, result)
        }
    }

    /**
     * Only the key set reaches callers; the result's success flag and overall error are dropped,
     * so errors are visible only when set on the keys.
     */
    private fun deliverResult(result: MPCTakeoverResult, callback: (Set<FullKey>) -> Unit) {
        callback(result.fullKeysSet)
    }

    internal fun exportFullKeys(
        storageManager: StorageManager,
        keyIds: Set<String>,
        cloudHexKeyShares: Map<String, Set<String>>,
        chainCodeHex: String,
        callback: (Set<FullKey>) -> Unit
    ) {
        // Runs the export on the IO dispatcher without takeover events and without completeExport
        // cleanup; the callback is invoked on that background thread.
        launch {
            withContext(coroutineContext) {
                exportFullKeysSync(storageManager, keyIds, cloudHexKeyShares, chainCodeHex, false, callback)
            }
        }
    }

    /**
     * Parent of every coroutine this repo launches; cancelling it would cancel the takeovers and
     * exports still running under it.
     */
    private var job: Job = Job()

    /**
     * Recomputed on each access, but always combines the IO dispatcher with the same job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job
}
