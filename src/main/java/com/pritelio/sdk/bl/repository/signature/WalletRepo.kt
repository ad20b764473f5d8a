/*
 * Runs both sides of joining a device to an existing wallet. On the joining device, addDevice
 * resumes authentication and then starts the MPC add-user setup. On a device that already holds
 * keys, approveJoinWallet asks the server to provision the setup, polls for the add-device message
 * and then runs the MPC add-device setup over its READY keys. Both sides read the same per-device
 * StorageManager, register PollingMessagesManager listeners keyed by device and request id, and
 * report through the inherited callback. Failures go through failAddDevice or
 * failApproveJoinWallet, which stop add-device polling, send status events and pass false to the
 * callback.
 */
package com.pritelio.sdk.bl.repository.signature

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.adddevice.AddDeviceSetupStatus
import com.pritelio.sdk.adddevice.JoinWalletDescriptor
import com.pritelio.sdk.adddevice.JoinWalletStatus
import com.pritelio.sdk.bl.auth.AuthRepo
import com.pritelio.sdk.bl.core.mpc.MessageType
import com.pritelio.sdk.bl.core.mpc.SetupCallback
import com.pritelio.sdk.bl.core.mpc.SetupResult
import com.pritelio.sdk.bl.core.mpc.keychainprovider.ExistingKeysKeychainItemProvider
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.server.models.ProvisionAddDeviceSetupRequestBody
import com.pritelio.sdk.bl.core.server.polling.PollingMessagesManager
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.welcome.MPCRepo
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Context, deviceId, callback, mpcRepo and startMPCSetup all come from CreateSignatureKeysRepo, so
 * this class only adds the join-wallet steps around them.
 */
internal class WalletRepo(
    context: Context,
    deviceId: String,
    callback: (success: Boolean, deviceId: String?) -> Unit
) : CreateSignatureKeysRepo(context, deviceId, callback) {

    /**
     * Joining-device side. Everything runs inside the resumeAddDevice callback, so the request id
     * and skip flag are read only after auth has finished, and each exit either calls the callback
     * directly or goes through failAddDevice.
     */
    fun addDevice() {
        val storageManager = StorageManager.get(context, deviceId)
        AuthRepo(context).resumeAddDevice(storageManager.deviceId) { success, deviceId ->
            if (success) {
                Logger.i("$deviceId - finished auth")
                // An empty request id means there is no join request to complete, so the flow
                // fails before any MPC work starts.
                val addDeviceRequestId = storageManager.addDeviceRequestId.valueOrDefault()
                if (addDeviceRequestId.isEmpty()) {
                    Logger.e("$deviceId - failed to add device, requestId is empty")
                    failAddDevice(storageManager, addDeviceRequestId)
                    return@resumeAddDevice
                }
                // value() can be null, and comparing it with true treats null as false. Only an
                // explicit true skips the setup and reports success at once.
                val skipCreateSigningKeys = storageManager.skipCreateSigningKeys.value()
                if (skipCreateSigningKeys == true) {
                    Logger.i("$deviceId - skipping MPC Setup")
                    callback(true, deviceId)
                    return@resumeAddDevice
                }
                // The in-memory descriptor set defaults to empty, so startMPCSetup receives an
                // empty list rather than null when nothing is stored.
                val keyDescriptors = storageManager.keyDescriptorMemorySet.valueOrDefault(
                    hashSetOf()
                )
                startMPCSetup(
                    storageManager,
                    MessageType.CMP_ADD_USER,
                    ArrayList(keyDescriptors)
                )
            } else {
                Logger.e("$deviceId - resumeRegister: failed to add device")
                // Here the request id is the empty string, not null, so stopAddDevicePolling uses
                // it as given instead of falling back to the stored id.
                failAddDevice(storageManager, "")
            }
        }
    }

    /**
     * Provides the required key data for a new device to join an existing wallet.
     * If the provisioning request succeeds, it listens for add device messages and then starts the add device MPC setup.
     *
     * @param requestId - identifier of the add device request.
     */
    fun approveJoinWallet(requestId: String) {
        val storageManager = StorageManager.get(context, deviceId)
        // Only algorithms of READY keys can be provisioned. With none, the server is never
        // contacted and NoKeysToProvision is reported.
        val existingAlgorithms = getReadyAlgorithms(storageManager)
        if (existingAlgorithms.isEmpty()) {
            Logger.e("$deviceId - failed to approveJoinWallet, algorithms list is empty")
            failApproveJoinWallet(
                storageManager,
                requestId,
                error = PritelioError.NoKeysToProvision
            )
            return
        }

        Logger.i("$deviceId - start approveJoinWallet with requestId: $requestId")
        // The caller's thread blocks until the IO work ends, so approveJoinWallet returns only
        // after the request and, on success, after the listener is registered.
        runBlocking {
            withContext(Dispatchers.IO) {
                try {
                    // Each SDK algorithm is turned into its server-side name. For example, two
                    // ready algorithms give a list of two names, in the set's iteration order.
                    val algorithms =
                        ArrayList(existingAlgorithms.map { algorithm ->
                            SignatureAlgorithm.fromSDKAlgorithmToSignatureAlgorithm(
                                algorithm
                            ).name
                        })
                    val requestBody =
                        ProvisionAddDeviceSetupRequestBody(
                            algorithms,
                            requestId,
                        )
                    val requestProvisionAddDeviceSetup = Api.with(storageManager)
                        .requestProvisionAddDeviceSetup(requestBody)
                    // A non-successful response and a thrown exception both end in
                    // failApproveJoinWallet with the default ERROR status and error.
                    if (requestProvisionAddDeviceSetup.execute().isSuccessful) {
                        Logger.i("$deviceId - finished requestProvisionAddDeviceSetup")
                        EventManager.sendJoinWalletEvent(
                            context,
                            deviceId,
                            requestId,
                            existingAlgorithms,
                            JoinWalletStatus.PROVISION_ADD_DEVICE_SETUP_REQUESTED
                        )
                        // Polling for the add-device message starts only after the provisioning
                        // request succeeded and the REQUESTED event was sent.
                        startAddDeviceListener(deviceId, requestId, storageManager)
                    } else {
                        Logger.e("${storageManager.deviceId} - failed to requestProvisionAddDeviceSetup")
                        failApproveJoinWallet(storageManager, requestId)
                    }
                } catch (e: Throwable) {
                    Logger.e(
                        "${storageManager.deviceId} - failed to requestProvisionAddDeviceSetup",
                        e
                    )
                    failApproveJoinWallet(storageManager, requestId)
                }
            }
        }
    }

    /**
     * Acts only when extraParams holds StopJoinWallet set to true; otherwise nothing happens. Both
     * branches use the stored request id. isAddDevice chooses between the joining-device failure
     * (KeyStatus.STOPPED) and the approving-device failure (JoinWalletStatus.STOPPED).
     */
    fun abortFlow(storageManager: StorageManager, extraParams: Bundle, isAddDevice: Boolean) {
        Logger.i("$deviceId - abortFlow")
        val stopJoinWallet = extraParams.getBoolean("StopJoinWallet", false)
        if (stopJoinWallet) {
            val addDeviceRequestId = storageManager.addDeviceRequestId.valueOrDefault()
            Logger.i("$deviceId - abortFlow requestId:$addDeviceRequestId")
            if (isAddDevice) {
                failAddDevice(
                    storageManager,
                    addDeviceRequestId,
                    KeyStatus.STOPPED,
                    PritelioError.JoinWalletStopped
                )
            } else if (!isAddDevice) {
                failApproveJoinWallet(
                    storageManager,
                    addDeviceRequestId,
                    JoinWalletStatus.STOPPED,
                    PritelioError.ApproveJoinWalletStopped
                )
            }
        }
    }

    /**
     * Keeps READY descriptors and drops those without a key id. For example, three descriptors,
     * two READY and one of those with a null id, give one id.
     */
    fun getReadyKeyIds(storageManager: StorageManager): List<String> =
        storageManager.keyDescriptorSet.value()
            .filter { it.keyStatus == KeyStatus.READY }
            .mapNotNull { keyDescriptor -> keyDescriptor.keyId }

    /**
     * A set, so several READY keys with the same algorithm give one entry. Descriptors with a null
     * algorithm are skipped.
     */
    fun getReadyAlgorithms(storageManager: StorageManager): Set<Algorithm> =
        hashSetOf<Algorithm>().apply {
            storageManager.keyDescriptorSet.value()
                .filter { it.keyStatus == KeyStatus.READY }
                .forEach { keyDescriptor -> keyDescriptor.algorithm?.let(::add) }
        }

    /**
     * algorithmKeyIds maps server algorithm names to the new key ids. One descriptor per entry is
     * built for events, mpcRepo is replaced with a repo that works over existing keys, and
     * MPC_START_ADD_DEVICE runs over readyKeys, the existing device's key ids. The callback ties
     * polling to the setup: it starts on pending and stops on completion.
     */
    fun startAddDeviceMpc(
        storageManager: StorageManager,
        algorithmKeyIds: HashMap<String, String>,
        requestId: String,
        readyKeys: List<String>,
    ) {
        val joinWalletDescriptors = ArrayList<JoinWalletDescriptor>()
        // A set, so two algorithms sharing one key id still get a single polling listener.
        val keyIds = hashSetOf<String>()
        algorithmKeyIds.entries.forEach { (name, keyId) ->
            keyIds.add(keyId)
            val algorithm = SignatureAlgorithm.fromNameToSDKAlgorithm(name)
            joinWalletDescriptors.add(JoinWalletDescriptor(requestId, keyId, algorithm))
        }

        EventManager.sendJoinWalletEvent(
            context,
            deviceId,
            joinWalletDescriptors,
            JoinWalletStatus.PROVISION_KEYS_SETUP_STARTED
        )

        // Reassigned on every call, so each setup gets its own MPCRepo before the callback that
        // uses it is built.
        mpcRepo = MPCRepo(context, deviceId, ExistingKeysKeychainItemProvider())
        val setupCallback = object : SetupCallback {
            override fun onSetupPending() {
                // Starts MPC message polling for each new key id so the pending setup can receive
                // its messages.
                listenForMpcMessages(keyIds)
            }

            override fun onSetupStarted(keyId: String?, signatureAlgorithm: Int?) {
                // The index can be null; it is passed to the conversion as given.
                val sdkAlgorithm = SignatureAlgorithm.fromIndexToSDKAlgorithm(signatureAlgorithm)
                EventManager.sendJoinWalletEvent(
                    context,
                    deviceId,
                    requestId,
                    keyId,
                    sdkAlgorithm,
                    JoinWalletStatus.PROVISION_SETUP_STARTED
                )
            }

            override fun onSetupComplete(result: SetupResult) {
                // Polling stops first for every outcome, so no MPC listener outlives the setup,
                // whether it succeeded or failed.
                stopMpcPolling(keyIds)
                when (result) {
                    is SetupResult.SUCCESS -> {
                        Logger.i("$deviceId - Successful MPC add device setup")
                        EventManager.sendJoinWalletEvent(
                            context,
                            deviceId,
                            joinWalletDescriptors,
                            JoinWalletStatus.PROVISION_SETUP_COMPLETED
                        )
                        // This is the only branch of the approving side that reports success.
                        callback(true, deviceId)
                    }

                    is SetupResult.NoFirstMessage -> {
                        // A missing first message is reported as TIMEOUT with its own error,
                        // separate from the overall setup Timeout below.
                        Logger.e("$deviceId - Failed MPC add device setup: NoFirstMessageTimeout")
                        failApproveJoinWallet(
                            storageManager,
                            requestId,
                            JoinWalletStatus.TIMEOUT,
                            PritelioError.NoFirstMessageTimeout
                        )
                    }

                    is SetupResult.FAILURE -> {
                        Logger.e("$deviceId - Failed MPC add device setup: ${result.message}")
                        // Only this branch passes the descriptors, so its failure event names the
                        // new key ids. The other branches fall back to the ready algorithms.
                        failApproveJoinWallet(
                            storageManager,
                            requestId,
                            list = joinWalletDescriptors
                        )
                    }

                    is SetupResult.Timeout -> {
                        Logger.e("$deviceId - Failed MPC Setup timeout: ${result.duration}")
                        failApproveJoinWallet(
                            storageManager,
                            requestId,
                            JoinWalletStatus.TIMEOUT,
                            PritelioError.ApproveJoinWalletTimeout
                        )
                    }

                    is SetupResult.CANCELLED -> {
                        Logger.e("$deviceId - Failed MPC add device setup: cancelled")
                        failApproveJoinWallet(storageManager, requestId)
                    }
                }
            }
        }
        // The device id goes in as a char array, and readyKeys are the existing READY key ids, not
        // the new ones from the server.
        mpcRepo.startMPCSetup(
            deviceId.toCharArray(),
            MessageType.MPC_START_ADD_DEVICE,
            readyKeys,
            setupCallback
        )
    }

    /**
     * Stops polling for each key id that startAddDeviceMpc registered.
     */
    fun stopMpcPolling(keyIds: MutableSet<String>) {
        keyIds.forEach { keyId ->
            PollingMessagesManager.stopPollingMessages(deviceId, keyId)
        }
    }

    /**
     * Registers one MPC message listener per key id. The onSetupComplete path stops them with
     * stopMpcPolling.
     */
    fun listenForMpcMessages(keyIds: Set<String>) {
        keyIds.forEach { keyId ->
            PollingMessagesManager.listenForMPCMessages(context, deviceId, keyId)
        }
    }

    /**
     * The deviceId parameter shadows the inherited field. approveJoinWallet passes that field, so
     * both hold the same value.
     */
    fun startAddDeviceListener(
        deviceId: String,
        addDeviceRequestId: String,
        storageManager: StorageManager
    ) {
        PollingMessagesManager.listenForAddDeviceMessages(
            context,
            deviceId,
            addDeviceRequestId
        ) { addDeviceSetupMessage ->
            Logger.i("$deviceId - got message from pollAddDeviceMessage: $addDeviceSetupMessage")
            // Add-device polling is stopped before the message is handled, so it ends whether the
            // message leads to MPC setup or to a failure.
            stopAddDevicePolling(storageManager, addDeviceRequestId)
            handleAddDeviceMessage(addDeviceSetupMessage, storageManager, addDeviceRequestId)
        }
    }

    fun handleAddDeviceMessage(
        addDeviceSetupMessage: AddDeviceSetupMessage?,
        storageManager: StorageManager,
        requestId: String
    ) {
        try {
            when {
                // A null message counts as a timeout of the approval.
                addDeviceSetupMessage == null -> {
                    Logger.e("$deviceId - failed poll_add_device_msg, message is empty")
                    failApproveJoinWallet(
                        storageManager,
                        requestId,
                        JoinWalletStatus.TIMEOUT,
                        PritelioError.ApproveJoinWalletTimeout
                    )
                }

                // Missing new keys and a status other than MPC_SETUP_REQUESTED both fail with
                // InvalidAddDeviceSetupData, although the log mentions only empty keys.
                addDeviceSetupMessage.newKeys.isNullOrEmpty()
                        || addDeviceSetupMessage.status != AddDeviceSetupStatus.MPC_SETUP_REQUESTED -> {
                    Logger.e("$deviceId - failed poll_add_device_msg, keys are empty")
                    failApproveJoinWallet(
                        storageManager,
                        requestId,
                        error = PritelioError.InvalidAddDeviceSetupData
                    )
                }

                else -> {
                    Logger.i("$deviceId - finished poll_add_device_msg. message: $addDeviceSetupMessage")
                    // The server's new key map is paired with this device's current READY key ids.
                    val readyKeyIds = getReadyKeyIds(storageManager)
                    startAddDeviceMpc(
                        storageManager,
                        addDeviceSetupMessage.newKeys,
                        requestId,
                        readyKeyIds,
                    )
                }
            }
        } catch (e: Throwable) {
            // Anything thrown while the setup is being started is reported as the default approval
            // failure.
            Logger.e("$deviceId - failed to ApproveJoinWallet", e)
            failApproveJoinWallet(storageManager, requestId)
        }
    }

    /**
     * Chooses what the failure events describe, most specific first. In-memory descriptors come
     * first; if there are none, the stored algorithms are used; if those are also empty, one event
     * is sent without keys. For example, an empty memory set and two stored algorithms give events
     * for those two algorithms.
     */
    fun failAddDevice(
        storageManager: StorageManager,
        requestId: String,
        status: KeyStatus = KeyStatus.ERROR,
        error: PritelioError = PritelioError.FailedToJoinWallet
    ) {
        Logger.i("$deviceId - Add device with requestId: $requestId is completed: false, error: $error")
        stopAddDevicePolling(storageManager, requestId)
        val keyDescriptors = storageManager.keyDescriptorMemorySet.valueOrDefault(
            hashSetOf()
        ).toList()
        if (keyDescriptors.isNotEmpty()) {
            EventManager.sendKeyRequestedEvents(context, keyDescriptors, deviceId, status, error)
        } else {
            val existingAlgorithms = storageManager.algorithms.valueOrDefault()
            if (existingAlgorithms.isEmpty()) {
                EventManager.sendKeyRequestedEvent(context, deviceId, keyStatus = status, error = error)
            } else {
                EventManager.sendKeyRequestedEvents(
                    context,
                    existingAlgorithms,
                    deviceId,
                    status,
                    error
                )
            }
        }
        callback(false, deviceId)
    }

    /**
     * Chooses the failure event in the same way. Given descriptors come first; if none are given,
     * the current READY algorithms are used; if there are none, one event carries only the request
     * id. Every call stops add-device polling and passes false to the callback.
     */
    fun failApproveJoinWallet(
        storageManager: StorageManager,
        requestId: String,
        status: JoinWalletStatus = JoinWalletStatus.ERROR,
        error: PritelioError = PritelioError.FailedToApproveJoinWallet,
        list: ArrayList<JoinWalletDescriptor>? = null
    ) {
        Logger.i("$deviceId - approve join wallet with requestId: $requestId is completed: false, error: $error")
        stopAddDevicePolling(storageManager, requestId)
        if (list.isNullOrEmpty()) {
            val existingAlgorithms = getReadyAlgorithms(storageManager)
            if (existingAlgorithms.isEmpty()) {
                EventManager.sendJoinWalletEvent(
                    context,
                    deviceId,
                    requestId,
                    status = status,
                    error = error
                )
            } else {
                EventManager.sendJoinWalletEvent(
                    context,
                    deviceId,
                    requestId,
                    existingAlgorithms,
                    status,
                    error
                )
            }
        } else {
            EventManager.sendJoinWalletEvent(context, deviceId, list, status, error)
        }
        callback(false, deviceId)
    }

    // Falls back to the stored add device request id when none is given
    fun stopAddDevicePolling(storageManager: StorageManager, requestId: String?) {
        // Only null falls back. An empty id, as sent by addDevice after failed auth, is passed on
        // unchanged.
        val id = requestId ?: storageManager.addDeviceRequestId.valueOrDefault()
        PollingMessagesManager.stopPollingAddDeviceMessages(
            deviceId,
            id
        )
    }
}
