/*
 * Handles the add-device request step. It polls for the server's add-device message under the
 * stored request id, checks the message, stores the algorithms it names, and asks the server to
 * add this device's keys. Control flows from execute through a polling listener into
 * handleAddDeviceMessage, then into runMpcAddDevice, which blocks on requestMpcAddDeviceBlock.
 * Every failure goes through finishAddDevice, which stops polling, sends key-requested events with
 * a failure status and aborts the flow. Polling is keyed by the deviceId and requestId pair, so
 * starting and stopping must use the same pair.
 */
package com.pritelio.sdk.bl.auth

import android.content.Context
import com.pritelio.sdk.adddevice.AddDeviceSetupStatus
import com.pritelio.sdk.adddevice.JoinWalletManager
import com.pritelio.sdk.adddevice.JoinWalletStatus
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.models.MPCAddDeviceRequestBody
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.server.polling.PollingMessagesManager
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyStatus
import kotlinx.coroutines.runBlocking

internal class RequestMpcAddDeviceStep: AuthStep {
    override val name: String
        get() = "requestMpcAddDevice"

    /**
     * The flag is written by requestMpcAddDeviceBlock and is true only after a successful server
     * reply.
     */
    override fun isPassedStep(context: Context, storageManager: StorageManager): Boolean {
        return storageManager.requestedMpcAddDevice.value()
    }

    override suspend fun execute(storageManager: StorageManager, completion: AuthStepCompletion) {
        val deviceId = storageManager.deviceId

        try {
            val requestId = storageManager.addDeviceRequestId.valueOrDefault()
            // An empty request id leaves nothing to poll for, so the step fails at once with the
            // default ERROR status and FailedToJoinWallet.
            if (requestId.isEmpty()) {
                return finishAddDevice(storageManager, auth = completion)
            }

            val context = storageManager.context

            // Each received add-device message is handled by handleAddDeviceMessage
            PollingMessagesManager.listenForAddDeviceMessages(
                context,
                deviceId,
                requestId
            ) { message ->
                handleAddDeviceMessage(message, storageManager, requestId, completion)
            }
        } catch (t: Throwable) {
            // Errors while starting the polling fail the step the same way an empty request id
            // does.
            Logger.e(t, "$deviceId - error on $name")
            finishAddDevice(storageManager, auth = completion)
        }
    }

    /**
     * The defaults describe a generic failure. requestId is read from storage at call time, the
     * status is ERROR and the error is FailedToJoinWallet. Callers override the status and error
     * for timeouts and invalid messages.
     */
    fun finishAddDevice(storageManager: StorageManager,
                        requestId: String? = storageManager.addDeviceRequestId.valueOrDefault(),
                        status: KeyStatus = KeyStatus.ERROR,
                        error: PritelioError = PritelioError.FailedToJoinWallet,
                        auth: AuthStepCompletion) {
        val context = storageManager.context
        val deviceId = storageManager.deviceId
        Logger.i("$deviceId - error on $name. requestId: $requestId, error: $error")

        // requestId can be null only when a caller passes null, as requestMpcAddDeviceBlock can.
        if (requestId != null) {
            stopPolling(storageManager, requestId)
        }
        val currentAlgorithms = storageManager.algorithms.valueOrDefault()
        // With no stored algorithms, a single event is sent with null key fields; otherwise the
        // events cover the whole stored algorithm set.
        if (currentAlgorithms.isEmpty()) {
            EventManager.sendKeyRequestedEvent(context, deviceId, null, null, status, error)
        } else {
            EventManager.sendKeyRequestedEvents(context, currentAlgorithms, deviceId, status, error)
        }
        // abort rather than finishStep, so the flow does not go on to another step.
        auth.abort()
    }

    fun handleAddDeviceMessage(
        message: AddDeviceSetupMessage?,
        storageManager: StorageManager,
        requestId: String,
        completion: AuthStepCompletion
    ) {
        val deviceId = storageManager.deviceId
        val context = storageManager.context
        // A null message from polling counts as a timeout, so it reports TIMEOUT and
        // JoinWalletTimeout instead of the default ERROR.
        if (message == null) {
            Logger.e("$deviceId - failed poll_add_device_msg, message is empty")
            finishAddDevice(storageManager, requestId, KeyStatus.TIMEOUT, PritelioError.JoinWalletTimeout, completion)
        } else {
            try {
                Logger.i("$deviceId - finished poll_add_device_msg. message: $message")
                // Polling stops before validation so only this message is handled. Failure paths
                // below stop it again through finishAddDevice with the same pair.
                stopPolling(storageManager, requestId)

                val algorithmNames = message.algorithms
                val sourceDeviceId = message.srcDevice
                val status = message.status

                // Checks run in this order: algorithms, then srcDevice, then PROVISIONER_FOUND
                // status. The first failure reports InvalidAddDeviceSetupData with ERROR status.
                if (algorithmNames == null || algorithmNames.isEmpty()) {
                    Logger.e("$deviceId - failed poll_add_device_msg, message is invalid, missing algorithms")
                    finishAddDevice(storageManager, requestId, error = PritelioError.InvalidAddDeviceSetupData, auth = completion)
                } else if (sourceDeviceId == null || sourceDeviceId.isEmpty()) {
                    Logger.e("$deviceId - failed poll_add_device_msg, message is invalid, missing srcDevice")
                    finishAddDevice(storageManager, requestId, error = PritelioError.InvalidAddDeviceSetupData, auth = completion)
                } else if (status != AddDeviceSetupStatus.PROVISIONER_FOUND) {
                    Logger.e("$deviceId - failed poll_add_device_msg, message is invalid, status: $status. Expected to get PROVISIONER_FOUND status")
                    finishAddDevice(storageManager, requestId, error = PritelioError.InvalidAddDeviceSetupData, auth = completion)
                } else {
                    Logger.i("Setting algorithms: $algorithmNames")
                    // Unknown names are skipped, each with its own UnknownAlgorithm event, and do
                    // not fail the step on their own. For example, names ["a", "zz"] where only
                    // "a" is known store one algorithm and send one UnknownAlgorithm event.
                    val algorithms = mutableSetOf<Algorithm>()
                    for (algorithmString in algorithmNames) {
                        val algorithmSDK = SignatureAlgorithm.fromNameToSDKAlgorithm(algorithmString)
                        if (algorithmSDK == null) {
                            Logger.e("$deviceId - got invalid algorithm $algorithmString")
                            EventManager.sendKeyRequestedEvent(context, deviceId, null, null, KeyStatus.ERROR, PritelioError.UnknownAlgorithm)

                        } else {
                            algorithms.add(algorithmSDK)
                        }
                    }
                    // Only when every name is unknown does the step fail, with FailedToJoinWallet.
                    if (algorithms.isEmpty()) {
                        Logger.e("$deviceId - got empty algorithm set")
                        finishAddDevice(storageManager,
                            requestId,
                            error = PritelioError.FailedToJoinWallet,
                            auth = completion)
                    } else {

                        // This replaces any earlier stored set, so later failures in
                        // finishAddDevice report events against these algorithms.
                        storageManager.algorithms.set(algorithms)
                        EventManager.sendJoinWalletEvent(context, storageManager.deviceId, requestId, algorithms, JoinWalletStatus.PROVISIONER_FOUND)
                        JoinWalletManager.onProvisionerFound(deviceId)
                        // The raw names, including any unknown ones, are sent to the server;
                        // runMpcAddDevice filters them only for the INITIATED events.
                        runMpcAddDevice(storageManager, algorithmNames, requestId, sourceDeviceId, deviceId, completion)
                    }
                }
            } catch (t: Throwable) {
                // This catches exceptions from runMpcAddDevice and the server call as well,
                // reporting them as FailedToJoinWallet.
                Logger.e("$deviceId - failed to AddDevice", t)
                finishAddDevice(storageManager, requestId, error = PritelioError.FailedToJoinWallet, auth = completion)
            }
        }
    }

    private fun runMpcAddDevice(
        storageManager: StorageManager,
        algorithms: java.util.ArrayList<String>,
        requestId: String?,
        sourceDeviceId: String?,
        deviceId: String,
        completion: AuthStepCompletion
    ) {
        val context: Context = storageManager.context
        // mapNotNull drops unknown names, so INITIATED events are sent only for recognised
        // algorithms.
        val algos = algorithms.mapNotNull {
            SignatureAlgorithm.fromNameToSDKAlgorithm(it)
        }
        val algorithmsSet = algos.toSet()
        EventManager.sendKeyRequestedEvents(context, algorithmsSet, deviceId, KeyStatus.INITIATED)
        // handleAddDeviceMessage is not a suspend function, so runBlocking bridges to the suspend
        // request and holds the listener's thread until the request finishes.
        runBlocking { requestMpcAddDeviceBlock(
            storageManager,
            algorithms,
            completion,
            deviceId,
            requestId,
            sourceDeviceId,
            this@RequestMpcAddDeviceStep
        ) }
    }

    /**
     * Clearing the flag makes isPassedStep stop reporting the step as passed.
     */
    override fun undoStep(context: Context, storageManager: StorageManager) {
        storageManager.requestedMpcAddDevice.remove()
    }

    private fun stopPolling(storageManager: StorageManager, requestId: String) {
        PollingMessagesManager.stopPollingAddDeviceMessages(storageManager.deviceId, requestId)
    }

}

/**
 * Asks the server to add this device to the provisioner's keys. The reply maps each algorithm name
 * to the new key id; the step passes once at least one key id came back, and every other outcome
 * fails through the step's finishAddDevice.
 */
internal suspend fun requestMpcAddDeviceBlock(
    storageManager: StorageManager,
    algorithms: java.util.ArrayList<String>,
    completion: AuthStepCompletion,
    deviceId: String,
    requestId: String?,
    sourceDeviceId: String?,
    step: RequestMpcAddDeviceStep
) {
    // A missing requestId or sourceDeviceId is sent as an empty string.
    val body = MPCAddDeviceRequestBody(algorithms, requestId ?: "", sourceDeviceId ?: "")
    val response = Api.with(storageManager).requestMpcAddDevice(body).execute()
    val keyDescriptors = ArrayList<KeyDescriptor>()
    // A null body or status produces no descriptors. An entry is kept only when its algorithm name
    // is known and its key id is non-empty; for example, {"a": "k1", "b": ""} yields one
    // descriptor when "a" is known.
    response.body()?.status?.forEach { (algorithmName, keyId) ->
        val algorithm = SignatureAlgorithm.fromNameToSDKAlgorithm(algorithmName)
        if (algorithm != null && keyId.isNotEmpty()) {
            keyDescriptors.add(KeyDescriptor(keyId, algorithm))
        }
    }
    // A successful HTTP response whose entries are all filtered out still counts as a failure.
    val isSuccessful = response.isSuccessful && keyDescriptors.isNotEmpty()
    Logger.i("$deviceId - requestMpcAddDevice isSuccessful: $isSuccessful, requestId: $requestId")
    // The outcome is stored either way, so a failed request leaves isPassedStep false.
    storageManager.requestedMpcAddDevice.set(isSuccessful)
    if (isSuccessful) {
        EventManager.sendKeyRequestedEvents(storageManager.context, keyDescriptors, deviceId, KeyStatus.REQUESTED_SETUP)
        completion.finishStep()
    } else {
        step.finishAddDevice(storageManager, requestId, auth = completion)
    }
}
