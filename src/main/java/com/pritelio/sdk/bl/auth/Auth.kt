/*
 * Runs a device's authentication as an ordered chain of steps, each an AuthStep that checks its
 * own stored flag, does its server work and reports back through AuthStepCompletion. authenticate
 * blocks on the IO dispatcher and calls continueStep, which walks one iterator over the steps,
 * skips any whose isPassedStep already holds and executes the first that does not. A step ends by
 * calling finishStep, which re-checks that step and recurses into continueStep, or abort, which
 * undoes the step. The constructor callback receives true when the steps run out or auth pauses,
 * and false on abort or a failed re-check. The companion holds the shared step objects, which keep
 * their progress only in StorageManager preferences, so a later run can skip work that is already
 * done.
 */
package com.pritelio.sdk.bl.auth

import android.content.Context
import com.pritelio.client.extensions.isNotNullAndNotEmpty
import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.pemToPublicKey
import com.pritelio.client.preferences.preferences.BooleanPreference
import com.pritelio.sdk.adddevice.JoinWalletManager
import com.pritelio.sdk.adddevice.JoinWalletStatus
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.environment.environment
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.Response
import com.pritelio.sdk.bl.core.server.models.EnrollPlayerResponse
import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.pritelio.sdk.bl.core.server.models.MPCSetupRequestBody
import com.pritelio.sdk.bl.core.server.models.MPCSetupRequestResponse
import com.pritelio.sdk.bl.core.server.models.PlayerBody
import com.pritelio.sdk.bl.core.server.models.StopMpcKeySetupBody
import com.pritelio.sdk.bl.core.server.redownloadCertificates
import com.pritelio.sdk.bl.core.storage.RecoveryMode
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.DeviceModel
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyStatus
import com.pritelio.sdk.recover.PassphraseManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * steps is consumed through a single iterator, so each Auth instance runs the chain once. The
 * order comes from the LinkedHashSet's insertion order, and a step object added twice appears only
 * once.
 */
internal class Auth(
    steps: LinkedHashSet<AuthStep>,
    private val context: Context,
    private val storageManager: StorageManager,
    private val callback: (result: Boolean, deviceId: String) -> Unit
) : AuthStepCompletion, CoroutineScope {

    companion object {
        /**
         * Tells the server that the device is entering recovery. The step is needed only while the
         * stored mode's isRecovery is true and the entry has not been recorded yet.
         */
        val enterRecoveryState = object : AuthStep {
            override val name: String
                get() = "enterRecoveryState"

            override suspend fun execute(storageManager: StorageManager, auth: AuthStepCompletion) {
                val isSuccessful = Api.with(storageManager).enterRecoveryState().execute().isSuccessful
                Logger.i("${storageManager.deviceId} - enterRecoveryState isSuccessful: $isSuccessful")
                if (!isSuccessful) {
                    auth.abort()
                    return
                }

                // Recording the entry before finishStep makes the isPassedStep re-check return
                // true, so the chain moves on. Without it, finishStep would report false.
                storageManager.enteredRecoveryState.set(true)
                auth.finishStep()
            }

            override fun isPassedStep(context: Context, storageManager: StorageManager): Boolean {
                val recoveryMode = storageManager.mpcBackupRecoveryMode.value()
                Logger.i("${storageManager.deviceId} - enterRecoveryState recoveryMode: $recoveryMode")
                // For example, a recovery mode with enteredRecoveryState false gives
                // shouldEnterRecovery true, so the step runs. A mode whose isRecovery is false, or
                // an entry that is already recorded, skips it.
                val shouldEnterRecovery = recoveryMode.isRecovery &&
                        !storageManager.enteredRecoveryState.valueOrDefault(false)
                return !shouldEnterRecovery
            }
        }

        /**
         * Downloads the service certificates and records the outcome in two places: in storage,
         * which isPassedStep reads, and in MultiDeviceManager's updatedCertificates.
         */
        val getServiceCertificates = object : AuthStep {
            override val name: String
                get() = "getServiceCertificates"

            override suspend fun execute(storageManager: StorageManager, auth: AuthStepCompletion) {
                val downloadedServiceCertificates = Api.redownloadCertificates(storageManager)
                Logger.i("${storageManager.deviceId} - downloaded services certificates successfully: $downloadedServiceCertificates")
                storageManager.isDownloadedServiceCertificates.set(downloadedServiceCertificates)
                MultiDeviceManager.instance.updatedCertificates.set(downloadedServiceCertificates)

                // A false result has already been stored, so abort's undoStep removes the flag and
                // a later run tries the download again.
                if (!downloadedServiceCertificates) {
                    auth.abort()
                    return
                }
                auth.finishStep()
            }

            override fun undoStep(context: Context, storageManager: StorageManager) {
                storageManager.isDownloadedServiceCertificates.remove()
            }

            override fun isPassedStep(context: Context, storageManager: StorageManager): Boolean {
                return storageManager.isDownloadedServiceCertificates.value()
            }

        }

        /**
         * Fetches the server's backup keys, but only in recovery mode, and hands passphrase
         * resolution to PassphraseManager.
         */
        val getBackedUpKeys = object : AuthStep {
            override val name: String
                get() = "getBackedUpKeys"

            // The success branch neither finishes nor aborts the step here. Completion is left to
            // the GetBackedUpKeysPassphraseHandler, which receives auth.
            override suspend fun execute(storageManager: StorageManager, auth: AuthStepCompletion) {
                val keys = Api.with(storageManager).getBackup().execute().body()

                // Aborts on a missing body, a missing or empty key list, or a missing
                // passphraseId. Each abort runs undoStep below, which also sets the recovery mode
                // back to NONE.
                if (keys == null || keys.keys == null || keys.keys!!.isEmpty()) {
                    Logger.e("${storageManager.deviceId} - unable to get backup keys, missing keys")
                    auth.abort()
                } else if (keys.passphraseId.isNullOrEmpty()) {
                    Logger.e("${storageManager.deviceId} - unable to get backup keys, missing passphraseId")
                    auth.abort()
                } else {
                    Logger.i("${storageManager.deviceId} - received :${keys.keys!!.size} keys from backup")
                    // The keys are stored before resolution starts. If the step is aborted later,
                    // undoStep removes them again.
                    storageManager.backUpKeys.set(keys.keys!!)
                    Logger.i("${storageManager.deviceId} - try to resolve the passphrase using passphraseId: ${keys.passphraseId}")
                    val handler = GetBackedUpKeysPassphraseHandler(storageManager, auth)
                    PassphraseManager.resolve(storageManager.deviceId, keys.passphraseId!!, handler)
                }
            }

            // Setting the mode to RecoveryMode.NONE changes what isPassedStep of this step,
            // enterRecoveryState and requestMpcSetup read the next time they are checked.
            override fun undoStep(context: Context, storageManager: StorageManager) {
                // clear passphrase
                storageManager.passphrase.reset()
                // delete saved back up keys
                storageManager.backUpKeys.remove()
                storageManager.isDownloadedBackupKey.remove()

                // reset recovery mode to NONE
                storageManager.mpcBackupRecoveryMode.set(RecoveryMode.NONE)

                Logger.i("${storageManager.deviceId} - user did not yet complete MPC setup and went into recovery mode, return to non recovery mode")
            }

            // Outside recovery mode the step always counts as passed. Inside it, the step passes
            // only once isDownloadedBackupKey is set, and execute here never sets that flag
            // itself.
            override fun isPassedStep(context: Context, storageManager: StorageManager): Boolean {
                val recoveryMode = storageManager.mpcBackupRecoveryMode.value()
                val isNotRecovery = !recoveryMode.isRecovery
                val isPassedStep = storageManager.isDownloadedBackupKey.value()
                Logger.i("${storageManager.deviceId} - getBackedUpKeys recoveryMode: $recoveryMode, isDownloadedBackupKey: $isPassedStep")
                if (isNotRecovery) {
                    Logger.i("${storageManager.deviceId} - getBackedUpKeys not in recovery mode, don't need this step")
                    return true
                }

                return isPassedStep
            }

        }

        /**
         * Registers the device's player with the server using a CSR, then tries to store the
         * player certificate's public key.
         */
        val enrollPlayer = object : AuthStep {
            override val name: String
                get() = "enrollPlayer"

            override suspend fun execute(manager: StorageManager, auth: AuthStepCompletion) {
                val playerId = DeviceModel.getPlayerId(manager.deviceId)

                // A stored CSR is reused, so a retry after a failed enrollment sends the same CSR
                // instead of building a new one from the key importer.
                val csr = if (!manager.csrRequest.containsKey()) {
                    val csr = MPCWrapper.createCSRRequest(playerId, manager.getKeyImporter(manager.deviceId.toCharArray()))
                    Logger.i("${manager.deviceId} - successfully created new CSR for player $playerId")
                    manager.csrRequest.set(csr)
                    csr
                } else {
                    manager.csrRequest.value()
                }

                // A null CSR aborts before any server call; undoStep then removes
                // isEnrolledPlayer.
                if (csr == null) {
                    Logger.e("${manager.deviceId} - error on enroll player, csr is null")
                    auth.abort()
                    return
                }

                val response = Api.with(manager).enrollPlayer(PlayerBody(playerId, csr)).execute()
                val isSuccessful = response.isSuccessful

                Logger.i("${manager.deviceId} - enrolled player $playerId successful: $isSuccessful")
                // Both flags take the HTTP outcome. isEnrolledPlayer is the flag that isPassedStep
                // checks.
                manager.isEnrolledPlayer.set(isSuccessful)
                Logger.i("${manager.deviceId} - setting sendClientVersion successful: $isSuccessful")
                manager.sentClientVersion.set(isSuccessful)

                manager.lastSentClientVersion.set(134L)

                // Certificate verification never stops the step, because its failures are only
                // logged and finishStep runs either way. A failed enrollment therefore ends in
                // callback(false) through the isEnrolledPlayer re-check, without undoStep being
                // called.
                verifyPlayerCertificate(manager, playerId, response)
                auth.finishStep()
            }

            // Imports the public key from the enrollment certificate only when the stored player
            // key cannot verify yet and the environment's certificate fetcher accepts the
            // certificate. In every other case the key is left as it is.
            private fun verifyPlayerCertificate(
                manager: StorageManager,
                playerId: String,
                response: Response<EnrollPlayerResponse>
            ) {
                val environment = manager.environment()
                kotlin.runCatching {
                    val certificate = response.body()?.cert

                    // Because runCatching is inline, this return leaves verifyPlayerCertificate
                    // entirely. An empty or absent cert is only logged.
                    if (certificate.isNullOrEmpty()) {
                        Logger.e("${manager.deviceId} - enrollPlayer - failed to verify player certificate, missing certificate")
                        return
                    }

                    val playerCertificateKey = manager.getPlayerCertificateKey(playerId)

                    if (!playerCertificateKey.canVerify()) {
                        Logger.i("${manager.deviceId} - enrollPlayer - verifying the certificate for $playerId, isMobile:true with environment: ${environment.env()} logTag: ${environment.logTag}")
                        Logger.d({ "${manager.deviceId} - enrollPlayer - verifyPlayerCertificate playerId: $playerId, environment: ${environment.env()}" })
                        // The first argument is the isMobile flag named in the log lines above.
                        val verified = environment.certificateFetcher().verifyPlayerCertificate(true, certificate)
                        Logger.i("${manager.deviceId} - enrollPlayer - verified the certificate for $playerId, isMobile:true, verified: $verified")
                        if (verified) {
                            playerCertificateKey.importKey(certificate.pemToPublicKey())
                        }
                    } else {
                        Logger.i("${manager.deviceId} - enrollPlayer - certificate can be verified for $playerId")
                    }
                }.onFailure {
                    Logger.e(it, "${manager.deviceId} - enrollPlayer - failed to verify player certificate with environment: ${environment.env()} logTag: ${environment.logTag}")
                }
            }

            override fun undoStep(context: Context, storageManager: StorageManager) {
                Logger.e("${storageManager.deviceId} - Failed to enroll player")
                storageManager.isEnrolledPlayer.remove()
            }

            override fun isPassedStep(context: Context, storageManager: StorageManager): Boolean {
                return storageManager.isEnrolledPlayer.value()
            }

        }

        /**
         * Reconciles the server's existing keys with the requested algorithm names before a new
         * MPC setup. It removes names in place from algorithmsNames, a list the caller shares,
         * whenever a name should not be requested again. It returns true when the caller should
         * request setup for the names still in the list, and false when the step has already been
         * finished or aborted here. amounts keeps the original count, so the final branches
         * compare against the list as it was before any removal.
         */
        internal suspend fun handleExistingKeys(
            manager: StorageManager,
            algorithmsNames: ArrayList<String>,
            auth: AuthStepCompletion,
            requestedMpcSetup: BooleanPreference
        ): Boolean {
            val step = auth.currentStepName
            val amounts = algorithmsNames.size
            val logTag = manager.deviceId
            val context = manager.context
            val notFoundKeysOnDeviceSet = HashSet<KeyDescriptor>()
            val resendMPCKeySet = HashSet<String>()
            val succeededToChangeKeyStatusSet = HashSet<String>()
            val missingKeyOnDeviceSet = HashSet<String>()
            val notReadyKeysSet = HashSet<GetAllKeysResponse>()
            val shouldRotateSet = HashSet<String>()

            val response = Api.with(manager).getAllKeys().execute()
            val listKeys = response.body()
            // With no keys on the server there is nothing to reconcile, so every requested name
            // stays in the list.
            if (listKeys == null || listKeys.isEmpty()) {
                Logger.i("$logTag - getAllKeys body is empty")
                return true
            }
            Logger.i("$logTag - getAllKeys received :${listKeys.size} keys")

            val relevantKeys = ArrayList<GetAllKeysResponse>()

            // filter out keys that are not in the algorithms list or have no keyId and put them into relevantKeys
            listKeys.forEach { key ->
                if (algorithmsNames.contains(key.algorithm) && key.keyId.isNotEmpty()) {
                    relevantKeys.add(key)
                }
            }

            relevantKeys.forEach {
                val sdkAlgo = SignatureAlgorithm.fromNameToSDKAlgorithm(it.algorithm)
                if (sdkAlgo == null) {
                    // we got a keyId of key pair for an Algorithm we don't support so we fire events and don't put this algorithm in the algorithms array
                    Logger.e("$logTag - Got invalid algorithm ${it.algorithm}")
                    algorithmsNames.remove(it.algorithm)

                    // send key requested events with the error
                    EventManager.sendKeyRequestedEventsByKeyId(
                        context,
                        listOf(it.keyId),
                        logTag,
                        KeyStatus.ERROR,
                        PritelioError.UnknownAlgorithm
                    )

                    // The key is counted as missing on the device, and this count feeds the
                    // all-missing check below.
                    missingKeyOnDeviceSet.add(it.keyId)
                }

                if (it.publicKey.isEmpty()) {
                    // key without a public key, collect a KeyDescriptor for it
                    notFoundKeysOnDeviceSet.add(KeyDescriptor(it.keyId, sdkAlgo))
                } else {
                    // A key that already has a public key counts as existing. Its algorithm is
                    // dropped from the request below, and its keyId is counted toward the resend
                    // branch.
                    notReadyKeysSet.add(it)
                    shouldRotateSet.add(it.keyId)
                }
            }

            if(shouldRotateSet.isNotEmpty()) {
                // keys that already have a public key don't need a new setup for their algorithm
                runBlocking {
                    // Removing names here also changes what requestMpcSetup sends in
                    // MPCSetupRequestBody, because the list is the caller's own.
                    notReadyKeysSet.forEach { key ->
                        algorithmsNames.remove(key.algorithm)
                        resendMPCKeySet.add(key.keyId)
                    }
                }
            }

            if (notFoundKeysOnDeviceSet.isNotEmpty()) {
                // stop the key setup for keys that have no public key yet
                for (key in notFoundKeysOnDeviceSet) {
                    // Descriptors with a null keyId are skipped.
                    key.keyId?.let {
                        // Each stop request is sent once. Its result is only logged and does not
                        // affect the outcome.
                        val stopKeySetupResponse = Api.with(manager).stopMpcKeySetup(StopMpcKeySetupBody(it)).execute()
                        Logger.i("$logTag - stopMpcDeviceSetup isSuccessful: ${stopKeySetupResponse.isSuccessful}")
                    }
                }
            }

            // For example, take algorithmsNames [A, B], so amounts is 2. If both server keys
            // already have public keys, both names are removed and resendMPCKeySet has 2 entries,
            // so the first branch sets skipCreateSigningKeys and requestedMpcSetup and finishes
            // the step. If only A has one, [B] remains and the method returns true.
            if (algorithmsNames.isEmpty()) {
                Logger.i("$logTag - $step has no algorithms to request setup. resendMPCKeySet: $resendMPCKeySet, succeededToChangeKeyStatusSet: $succeededToChangeKeyStatusSet, missingKeyOnDeviceSet: $missingKeyOnDeviceSet")
                // Setting requestedMpcSetup before finishStep lets the requestMpcSetup re-check
                // pass.
                if (amounts == resendMPCKeySet.size) {
                    Logger.i("$logTag - resendMPCKeySet: $resendMPCKeySet, finish step and skipCreateSigningKeys")
                    manager.skipCreateSigningKeys.set(true)
                    requestedMpcSetup.set(true)
                    auth.finishStep()
                } else if (amounts == missingKeyOnDeviceSet.size) {
                    Logger.e("$logTag - $step step failed. Keys are missing on the device $missingKeyOnDeviceSet")
                    auth.abort()
                } else if (amounts == succeededToChangeKeyStatusSet.size) {
                    Logger.i("$logTag - we succeeded to change the key status to READY for $succeededToChangeKeyStatusSet, fast forward the flow to the finish")
                    manager.skipCreateSigningKeys.set(true)
                    manager.skipSendMPCKeys.set(true)
                    requestedMpcSetup.set(true)
                    auth.finishStep()
                } else {
                    Logger.e("$logTag - $step step failed. The server keys match none of the expected counts")
                    auth.abort()
                }
                // false tells the caller that the step has already been finished or aborted.
                return false
            }

            return true
        }

        /**
         * Asks the server to set up MPC keys for the configured algorithms, after
         * handleExistingKeys has dropped the ones that already exist, and sends a key event for
         * each algorithm.
         */
        val requestMpcSetup = object : AuthStep {
            override val name: String
                get() = "requestMpcSetup"

            override suspend fun execute(manager: StorageManager, auth: AuthStepCompletion) {
                kotlin.runCatching {
                    val logTag = manager.deviceId
                    val algorithms: Set<Algorithm> = manager.algorithms.valueOrDefault()
                    // This aborts directly, without the ERROR events that the private abort sends,
                    // since there are no algorithms to report.
                    if (algorithms.isEmpty()) {
                        Logger.e("$logTag - failed to requestMpcSetup, algorithms set is empty")
                        auth.abort()
                        return
                    }
                    val coreLibAlgorithms: ArrayList<String> = algorithms.mapTo(ArrayList()) { SignatureAlgorithm.fromSDKAlgorithmToSignatureAlgorithm(it).name }
                    val requestedMpcSetup = manager.requestedMpcSetup
                    if (!handleExistingKeys(manager, coreLibAlgorithms, auth, requestedMpcSetup)) {
                        // Because runCatching is inline, these returns leave execute itself. false
                        // from handleExistingKeys means the step was already finished or aborted.
                        return
                    }
                    // Only the names left after handleExistingKeys are sent.
                    val response = Api.with(manager).requestMpcSetup(MPCSetupRequestBody(coreLibAlgorithms)).execute()
                    val body: MPCSetupRequestResponse? = response.body()

                    val finalSet = HashSet<Algorithm>()
                    val keysDescriptors = arrayListOf<KeyDescriptor>()
                    // The status map goes from algorithm name to keyId. A name with no keyId, or
                    // an empty one, goes into finalSet for an error event, and any other name
                    // becomes a KeyDescriptor. For example, names [X, Y] with status {X: k1, Y:
                    // ""} give one descriptor for k1 and finalSet {Y}. A name that does not map to
                    // an SDK algorithm is dropped.
                    body?.status?.let { status ->
                        coreLibAlgorithms.forEach {
                            val algorithm = SignatureAlgorithm.fromNameToSDKAlgorithm(it)
                            algorithm?.let { algo ->
                                if (status[it] == null || status[it]!!.isEmpty()) {
                                    finalSet.add(algo)
                                    return@forEach
                                }
                                keysDescriptors.add(KeyDescriptor(status[it], algo))
                            }
                        }
                    }

                    // At least one key id is required, so a successful response that assigned none
                    // counts as a failure.
                    val isSuccessful = (response.isSuccessful && keysDescriptors.isNotEmpty())

                    Logger.i("$logTag - requestedMpcSetup isSuccessful: $isSuccessful")
                    // Stored before finishStep so that its isPassedStep re-check sees the result.
                    requestedMpcSetup.set(isSuccessful)

                    if (isSuccessful) {

                        // A partial success still finishes the step, and reports
                        // FailedToRequestKey only for the algorithms that got no key id.
                        if (finalSet.isNotEmpty()) {
                            EventManager.sendKeyRequestedEvents(
                                manager.context,
                                finalSet,
                                logTag,
                                KeyStatus.ERROR,
                                PritelioError.FailedToRequestKey
                            )
                        }

                        EventManager.sendKeyRequestedEvents(
                            manager.context,
                            keysDescriptors,
                            logTag,
                            KeyStatus.REQUESTED_SETUP
                        )
                        auth.finishStep()
                    } else {
                        abort(manager, auth)
                    }

                }.onFailure {
                    // Exceptions from handleExistingKeys or the network calls take the same path
                    // as a failed response.
                    Logger.e(it, "${manager.deviceId} - error on $name")
                    abort(manager, auth)
                }
            }

            // Reports every configured algorithm as ERROR, not only the names that were sent, then
            // calls auth.abort, which runs undoStep.
            private fun abort(storageManager: StorageManager, auth: AuthStepCompletion) {
                EventManager.sendKeyRequestedEvents(
                    storageManager.context,
                    storageManager.algorithms.valueOrDefault(), storageManager.deviceId,
                    KeyStatus.ERROR,
                    PritelioError.FailedToRequestKey
                )
                auth.abort()
            }

            override fun undoStep(context: Context, storageManager: StorageManager) {
                // remove saved requested mpc setup
                storageManager.requestedMpcSetup.remove()
            }

            override fun isPassedStep(context: Context, storageManager: StorageManager): Boolean {
                val isInRecoveryMode = storageManager.mpcBackupRecoveryMode.value().isRecovery
                val requestedMpcSetup: Boolean = storageManager.requestedMpcSetup.value()
                // In recovery mode this step is always skipped.
                return isInRecoveryMode || requestedMpcSetup

            }
        }

        /**
         * Asks the server for an add-device request id. On success it announces the id through a
         * join-wallet event and JoinWalletManager.
         */
        val requestAddDeviceSetup = object : AuthStep {
            override val name: String
                get() = "requestAddDeviceSetup"

            override suspend fun execute(manager: StorageManager, auth: AuthStepCompletion) {
                kotlin.runCatching {
                    val result = Api.with(manager).requestAddDeviceSetup().execute()
                    val requestId = result.body()?.requestId ?: ""
                    // An absent requestId becomes an empty string. Success needs both an HTTP
                    // success and isNotNullAndNotEmpty on the id.
                    val isSuccessful = result.isSuccessful && requestId.isNotNullAndNotEmpty()
                    Logger.i("${manager.deviceId} - requestAddDeviceSetup isSuccessful: $isSuccessful, requestId: $requestId")
                    manager.requestedAddDeviceSetup.set(isSuccessful)
                    // The id is stored whether or not the call succeeded.
                    manager.addDeviceRequestId.set(requestId)

                    if (isSuccessful) {
                        EventManager.sendJoinWalletEvent(
                            manager.context,
                            manager.deviceId,
                            requestId,
                            status = JoinWalletStatus.ADD_DEVICE_SETUP_REQUESTED
                        )
                        JoinWalletManager.onRequestId(manager.deviceId, requestId)
                        auth.finishStep()
                    } else {
                        abort(manager, auth)
                    }
                }.onFailure {
                    Logger.e(it, "${manager.deviceId} - error on $name")
                    abort(manager, auth)
                }
            }

            // Unlike requestMpcSetup's abort, this sends a single key-requested ERROR event for
            // the device, with no algorithms.
            private fun abort(storageManager: StorageManager, auth: AuthStepCompletion) {
                EventManager.sendKeyRequestedEvent(
                    storageManager.context,
                    storageManager.deviceId,
                    keyStatus = KeyStatus.ERROR
                )
                auth.abort()
            }

            override fun undoStep(context: Context, storageManager: StorageManager) {
                storageManager.requestedAddDeviceSetup.remove()
            }

            override fun isPassedStep(context: Context, storageManager: StorageManager): Boolean {
                return storageManager.requestedAddDeviceSetup.value()
            }

        }

        /**
         * RequestMpcAddDeviceStep is created once here and shared, like the other step objects.
         */
        val requestMpcAddDevice = RequestMpcAddDeviceStep()
    }


    private var job: Job = Job()
    /**
     * The step being executed, which abort, finishStep and getCurrentStepName all act on. It is
     * null before the first step and after the last one.
     */
    private var currentCommand: AuthStep? = null
    /**
     * A single iterator means the steps are consumed once; after an abort or completion, this Auth
     * cannot run them again.
     */
    private val iterator = steps.iterator()

    /**
     * Passed to runBlocking in authenticate as part of its context.
     */
    private val exceptionHandler = AuthExceptionHandler(this)

    //AuthStepCompletion implementation
    fun callback(result: Boolean) {
        // Forwards to the constructor callback with this device's id. Every outcome reported in
        // this class goes through here.
        Logger.i("Calling callback with result: $result, deviceId: ${storageManager.deviceId}")
        callback.invoke(result, storageManager.deviceId)
    }

    /**
     * Undoes the current step's stored progress, then reports false. The iterator is not rewound.
     */
    override fun abort() {
        Logger.i("${storageManager.deviceId} - auth aborted on step: ${currentCommand?.name}, waiting for restart")
        currentCommand?.undoStep(context, storageManager)
        callback(false)
    }

    override suspend fun finishStep() {
        // Steps call this after storing their result, and the re-check decides what happens. true
        // moves on through continueStep; false reports callback(false) without undoStep, leaving
        // the stored flags as they are. With no current step, the result is false.
        val passedStep = currentCommand?.isPassedStep(context, storageManager) ?: false
        Logger.i("${storageManager.deviceId} - Completed step ${currentCommand?.name ?: "No name"}: $passedStep")
        if (passedStep) {
            Logger.i("${storageManager.deviceId} - Continue to next step")
            continueStep()
        } else {
            callback(false)
        }
    }

    override fun pauseAuth() {
        Logger.i("${storageManager.deviceId} - auth pause on step: ${currentCommand?.name}, waiting for resume")
        // Reports true while the current step is still open, so a true callback alone does not
        // mean that every step has finished.
        callback(true)
    }


    override fun authenticate() {
        // Blocks the caller until continueStep returns. Each finishStep nests the next
        // continueStep, so that happens after the whole chain has run, unless a step such as
        // getBackedUpKeys returns without finishing, which makes it return early.
        runBlocking(exceptionHandler) {
            withContext(Dispatchers.IO) {
                continueStep()
            }
        }
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    override fun getContext(): Context = context

    /**
     * Empty before the first step and after the last. handleExistingKeys uses it in its log lines.
     */
    override fun getCurrentStepName(): String = currentCommand?.name ?: ""

    /**
     * Advances to the next step and skips any step whose isPassedStep already holds. For example,
     * with steps [enterRecoveryState, getServiceCertificates, enrollPlayer], no recovery mode and
     * certificates already stored, the first two are skipped and enrollPlayer runs. If every
     * remaining step has passed, callback(true) fires instead.
     */
    internal suspend fun continueStep() {
        currentCommand = if (iterator.hasNext()) iterator.next() else null
        if (currentCommand == null) {
            callback(true)
            Logger.i("${storageManager.deviceId} - Finished steps lastStep")
            return
        }
        while (currentCommand!!.isPassedStep(context, storageManager)) {
            currentCommand = if (iterator.hasNext()) iterator.next() else null
            if (currentCommand == null) {
                callback(true)
                Logger.i("${storageManager.deviceId} - Finished steps")
                return
            }
        }
        Logger.i("${storageManager.deviceId} - Starting step:${currentCommand?.name ?: "No name"}")

        // An exception thrown by execute becomes an undo followed by the usual re-check. Where
        // undoStep clears the flag that isPassedStep reads, as for getServiceCertificates,
        // enrollPlayer and requestAddDeviceSetup, this ends in callback(false). For
        // getBackedUpKeys, the undo resets the mode to NONE, so the re-check can pass and the
        // chain continues.
        kotlin.runCatching {
            currentCommand?.execute(storageManager, this)
        }.onFailure { // negative flow
            Logger.e("${storageManager.deviceId} - failed step:${currentCommand?.name ?: null}", it)
            currentCommand?.undoStep(context, storageManager)
            finishStep()
        }
    }

}
