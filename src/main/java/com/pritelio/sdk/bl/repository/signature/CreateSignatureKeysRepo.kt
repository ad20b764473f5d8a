/*
 * Drives signing-key creation for one device: it resumes registration through AuthRepo, then
 * either reports success at once when the stored skip flag is true, or starts an MPC setup through
 * MPCRepo. A SetupCallback object follows the setup. onSetupStarted collects key descriptors and
 * sends SETUP events, onSetupPending starts message polling for the storage manager's in-flight
 * key set, and onSetupComplete stops that polling, sends events for the outcome and then reports
 * through the callback or finishSetupKeys. The keyDescriptors list is shared by those callbacks
 * and read at completion.
 */
package com.pritelio.sdk.bl.repository.signature

import android.content.Context
import com.pritelio.sdk.bl.auth.AuthRepo
import com.pritelio.sdk.bl.core.mpc.MessageType
import com.pritelio.sdk.bl.core.mpc.SetupCallback
import com.pritelio.sdk.bl.core.mpc.SetupResult
import com.pritelio.sdk.bl.core.mpc.keychainprovider.EnrollingPlayerKeychainItemsProvider
import com.pritelio.sdk.bl.core.mpc.keychainprovider.KeychainItemsProvider
import com.pritelio.sdk.bl.core.server.polling.PollingMessagesManager
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.welcome.MPCRepo
import com.pritelio.sdk.bl.welcome.OnboardingParameters
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyStatus
import java.util.HashSet

/**
 * The callback gets true only when auth succeeds with the skip flag set or when the setup result
 * is SUCCESS; the auth failure passes false directly, and the other setup outcomes go through
 * finishSetupKeys, which subclasses can override.
 */
internal open class CreateSignatureKeysRepo(
    val context: Context,
    var deviceId: String,
    var callback: (success: Boolean, deviceId: String) -> Unit
) {

    /**
     * Reassigned with a new MPCRepo on every startMPCSetup call; reading it before the first call
     * throws UninitializedPropertyAccessException.
     */
    open lateinit var mpcRepo: MPCRepo

    /**
     * Each setup gets its own new EnrollingPlayerKeychainItemsProvider rather than a shared one.
     */
    private fun createKeychainItemsProvider(): KeychainItemsProvider {
        return EnrollingPlayerKeychainItemsProvider()
    }

    /**
     * Polling is keyed by device id and key id, so descriptors whose keyId is null cannot be
     * stopped and are skipped; an unset memory set defaults to an empty HashSet, which stops
     * nothing.
     */
    private fun stopPollingForKeys(manager: StorageManager) {
        val keyDescriptorsInFlight = manager.keyDescriptorMemorySet.valueOrDefault(HashSet())
        for (key in keyDescriptorsInFlight) {
            key.keyId?.let { keyId ->
                PollingMessagesManager.stopPollingMessages(deviceId, keyId)
            }
        }
    }

    /**
     * Setup only begins after resumeRegister reports success. On failure, ERROR events with
     * FailedToCreateKey go out for the stored algorithms and the callback gets false.
     */
    fun requestMPCSetup() {
        val storageManager = StorageManager.get(context, deviceId)
        // The lambda's deviceId parameter shadows the property, so the logs, events and callbacks
        // inside use the id returned by resumeRegister.
        AuthRepo(context).resumeRegister(storageManager.deviceId){
            success, deviceId ->
            if (success) {
                Logger.i("$deviceId - finished auth")
                val skipCreateSigningKeys = storageManager.skipCreateSigningKeys.value()
                // The flag value is nullable; only an explicit true skips setup, so null and false
                // both start it.
                if (skipCreateSigningKeys == true) {
                    Logger.i("$deviceId - skipping MPC Setup")
                    callback(true, deviceId)
                } else {
                    startMPCSetup(storageManager)
                }
            } else {
                Logger.e("$deviceId - resumeRegister: failed to request MPC Setup")
                EventManager.sendKeyRequestedEvents(storageManager.context,storageManager.algorithms.valueOrDefault(),deviceId,KeyStatus.ERROR,
                    PritelioError.FailedToCreateKey)
                callback(false, deviceId)
            }
        }
    }

    /**
     * keyDescriptors is filled by onSetupStarted and read later in onSetupComplete. Passing an existing
     * list lets a caller pre-seed the descriptors that events are reported for.
     */
    internal fun startMPCSetup(
        storageManager: StorageManager,
        firstMessageType: MessageType = MessageType.MPC_START_DERIVED_SETUP,
        keyDescriptors: ArrayList<KeyDescriptor> = ArrayList()
    ) {
        // Any earlier MPCRepo held in mpcRepo is replaced here before the new setup starts.
        mpcRepo = MPCRepo(context, deviceId, createKeychainItemsProvider())
        mpcRepo.startMPCSetup(deviceId.toCharArray(),
            firstMessageType,
            setupCallback = object : SetupCallback {
                override fun onSetupComplete(result: SetupResult) {
                    // Polling is stopped before the outcome is checked, so it ends for every
                    // result type.
                    stopPollingForKeys(storageManager)
                    if (result is SetupResult.SUCCESS) {
                        Logger.i("$deviceId - Successful MPC Setup")
                        // The backup pair from the result is stored before listeners receive
                        // SETUP_COMPLETE and before the callback runs.
                        OnboardingParameters.getInstance()
                            .setBackUpPair(context, deviceId, result.backupPair)
                        EventManager.sendKeyRequestedEvents(
                            context, keyDescriptors, deviceId,
                            KeyStatus.SETUP_COMPLETE
                        )
                        callback(true, deviceId)
                    } else if (result is SetupResult.NoFirstMessage) {
                        Logger.e("$deviceId - Failed MPC Setup - NoFirstMessageTimeout")
                        // An empty keyDescriptors means no setup-started notice arrived. Events then
                        // fall back to the stored algorithms so listeners still hear about each
                        // requested key.
                        if (keyDescriptors.isNotEmpty()) {
                            EventManager.sendKeyRequestedEvents(
                                context, keyDescriptors, deviceId,
                                KeyStatus.TIMEOUT, PritelioError.NoFirstMessageTimeout
                            )
                        } else {
                            EventManager.sendKeyRequestedEvents(
                                context,
                                storageManager.algorithms.valueOrDefault(),
                                deviceId,
                                KeyStatus.TIMEOUT, PritelioError.NoFirstMessageTimeout
                            )
                        }
                        finishSetupKeys()
                    } else if (result is SetupResult.FAILURE) {
                        Logger.e("$deviceId - Failed MPC Setup: ${result.message}")
                        // With descriptors present, these ERROR events carry no PritelioError,
                        // while the fallback to stored algorithms adds FailedToCreateKey.
                        if (keyDescriptors.isNotEmpty()) {
                            EventManager.sendKeyRequestedEvents(
                                context, keyDescriptors, deviceId,
                                KeyStatus.ERROR
                            )
                        } else {
                            EventManager.sendKeyRequestedEvents(
                                context,
                                storageManager.algorithms.valueOrDefault(),
                                deviceId,
                                KeyStatus.ERROR, PritelioError.FailedToCreateKey
                            )
                        }
                        finishSetupKeys()
                    } else if (result is SetupResult.Timeout) {
                        Logger.e("$deviceId - Failed MPC Setup timeout: ${result.duration}")
                        // With no setup-started notice yet, the requested algorithms hear of it.
                        if (keyDescriptors.isNotEmpty()) {
                            EventManager.sendKeyRequestedEvents(
                                context, keyDescriptors, deviceId, KeyStatus.TIMEOUT,
                                PritelioError.KeyCreationTimeout
                            )
                        } else {
                            EventManager.sendKeyRequestedEvents(
                                context, storageManager.algorithms.valueOrDefault(),
                                deviceId, KeyStatus.TIMEOUT, PritelioError.KeyCreationTimeout
                            )
                        }
                        finishSetupKeys()
                    } else if (result is SetupResult.CANCELLED) {
                        Logger.e("$deviceId - Failed MPC Setup cancelled")
                        // Unlike the other failure branches, cancellation always reports the
                        // stored algorithms, even when descriptors were collected.
                        EventManager.sendKeyRequestedEvents(
                            context, storageManager.algorithms.valueOrDefault(),
                            deviceId, KeyStatus.ERROR
                        )
                        finishSetupKeys()
                    }
                }

                // The algorithm index is mapped through fromIndexToSDKAlgorithm. A descriptor is
                // added only if contains, which uses KeyDescriptor equality, finds no match, so a
                // repeated notice for the same key adds no duplicate completion event. Each notice
                // still sends its own SETUP event.
                override fun onSetupStarted(keyId: String?, algorithmIndex: Int?) {
                    val sdkAlgorithm = SignatureAlgorithm.fromIndexToSDKAlgorithm(algorithmIndex)
                    val keyDescriptor = KeyDescriptor(keyId, sdkAlgorithm)
                    if (!keyDescriptors.contains(keyDescriptor)) {
                        keyDescriptors.add(keyDescriptor)
                    }
                    EventManager.sendKeyRequestedEvent(
                        context, deviceId, keyId,
                        sdkAlgorithm, KeyStatus.SETUP
                    )
                }

                // Polling starts only once the setup reports it is pending, not when it starts.
                override fun onSetupPending() {
                    listenToMPCMessages(storageManager)
                }
            })
    }

    /**
     * Reads the storage manager's in-flight set, not the local keyDescriptors list. If the set is
     * empty, no listener is started, and descriptors without a key id are logged and skipped.
     */
    private fun listenToMPCMessages(manager: StorageManager) {
        val keyDescriptorsInFlight = manager.keyDescriptorMemorySet.valueOrDefault()
        for (key in keyDescriptorsInFlight) {
            val keyId: String? = key.keyId
            if (keyId == null) {
                Logger.e("$deviceId - listenToMPCMessages: keyId is null")
                continue
            }
            PollingMessagesManager.listenForMPCMessages(
                context,
                deviceId,
                keyId
            )
        }
    }

    /**
     * NoFirstMessage, FAILURE, Timeout and CANCELLED all end here after their events are sent. By
     * default this reports false with the current deviceId.
     */
    internal open fun finishSetupKeys() {
        callback(false, deviceId)
    }
}
