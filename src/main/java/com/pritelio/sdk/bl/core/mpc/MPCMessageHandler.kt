/*
 * Handles one step of an MPC protocol run: it takes the first message in its array that the
 * callback does not report as handled and sends it to the matching MPCSigner step based on its
 * type. After the destroyed check and the begin notification, link messages go back to the
 * callback, and all other messages are run synchronously on the thread that executes this
 * Runnable. A non-null signer response may announce the next expected phase and is then passed to
 * the callback, whose boolean result decides between completion and error. Each run handles at
 * most one message.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.runBlocking

@Suppress("NestedBlockDepth")
class MPCMessageHandler(
    private val signer: MPCSigner,
    private val messages: Array<MPCMessage>,
    private val callback: MPCMessageHandlerCallback,
) : Runnable {

    /**
     * Each call dequeues and processes a single message, so the caller must schedule another run
     * to advance through the array.
     */
    override fun run() {
        Logger.i("${signer.deviceId} - dequeing next message")
        // isMessageHandled is asked once per message, so the array order sets priority. An empty
        // array, or one where every message is handled, ends the run with no callback at all.
        val filteredMessages = messages
            .filterNot { mpcMessage -> callback.isMessageHandled(mpcMessage) }
        val currentMessage = filteredMessages.firstOrNull() ?: return

        Logger.i("${signer.deviceId} - starting to handle Message type:${currentMessage.type} id:${currentMessage.id}")

        // This check comes before onBeginHandleMessage, so a destroyed signer only ever produces
        // onDestroyed with the message type, never a begin notification.
        if (signer.isDestroyed) {
            callback.onDestroyed(currentMessage.type)
            return
        }

        callback.onBeginHandleMessage(currentMessage)

        // Link and local link messages are not sent to the signer here. After the begin
        // notification the callback takes them over, and this handler reports no completion or
        // error for them.
        if (currentMessage.isLink || currentMessage.isLocalLink) {
            callback.onBeginHandleLinkMessage(currentMessage)
            return
        }

        try {
            // Suspending signer steps are wrapped in runBlocking, which blocks the running thread
            // until they finish. Branches that produce null skip the response handling below.
            val response = when (currentMessage.type) {
                MessageType.MPC_START_DERIVED_SETUP -> signer.startSetup(currentMessage)
                MessageType.STORE_CMP_SETUP_COMMITMENTS ->
                    runBlocking { signer.storeCMPSetupCommitments(currentMessage) }

                MessageType.GENERATE_SETUP_PROOFS -> runBlocking { signer.generateCMPSetupProofs(currentMessage) }
                MessageType.VERIFY_SETUP_PROOFS -> runBlocking { signer.verifyCMPSetupProofs(currentMessage) }
                // This step reports completion itself and yields null, so no response is sent for
                // it.
                MessageType.CREATE_CMP_SECRET ->
                    runBlocking {
                        signer.createCMPSecret(currentMessage)
                        completeHandleMessage(currentMessage)
                        null
                    }

                MessageType.CMP_ADD_USER -> runBlocking { signer.cmpAddUser(currentMessage) }
                MessageType.MPC_START_ADD_DEVICE -> runBlocking { signer.addDeviceRequest(currentMessage) }
                MessageType.CANCEL_ADD_USER -> {
                    // Cancellation finishes right away. The return skips the response step, since
                    // there is nothing to send.
                    signer.cancelKeyCreation(currentMessage.payload?.keyId ?: "")
                    completeHandleMessage(currentMessage)
                    return
                }

                MessageType.MPC_START_SIGNERS_DISCOVERY -> signer.startSignersDiscovery(currentMessage)
                MessageType.STORE_SETUP_COMMITMENTS -> runBlocking { signer.storeShareCommitments(currentMessage) }
                MessageType.GET_SHARES -> runBlocking { signer.getShares(currentMessage) }
                MessageType.CREATE_SECRET -> runBlocking { signer.createSecret(currentMessage) }
                MessageType.CANCEL_KEY_CREATION -> {
                    signer.cancelKeyCreation(currentMessage.payload?.keyId ?: "")
                    completeHandleMessage(currentMessage)
                    return
                }

                MessageType.MPC_START_SIGNING -> signer.startSigning(currentMessage)
                MessageType.CMP_ONLINE_MTA_REQUEST ->
                    runBlocking { signer.cmpMTARequest(currentMessage) }

                MessageType.CMP_ONLINE_MTA_RESPONSE -> runBlocking { signer.cmpMTAResponse(currentMessage) }
                MessageType.CMP_ONLINE_MTA_VERIFY ->
                    runBlocking {
                        signer.cmpMTAVerify(currentMessage)
                    }

                MessageType.GET_CMP_SIGNATURE ->
                    runBlocking {
                        signer.getCMPSignature(currentMessage)
                    }

                MessageType.STORE_EDDSA_SIGNING_COMMITMENTS ->
                    runBlocking {
                        signer.storeEddsaSigningCommitments(currentMessage)
                    }

                MessageType.R_BROADCAST -> runBlocking { signer.rBroadcast(currentMessage) }
                MessageType.S_BROADCAST -> runBlocking { signer.sBroadcast(currentMessage) }
                MessageType.STORE_SIGNING_COMMITMENTS ->
                    runBlocking { signer.storeSignatureCommitments(currentMessage) }

                MessageType.GAMMA_BROADCAST -> runBlocking { signer.gammaBroadcast(currentMessage) }
                MessageType.MTA_REQUEST -> runBlocking { signer.mtaRequest(currentMessage) }
                MessageType.MTA_RESPONSE -> runBlocking { signer.mtaResponse(currentMessage) }
                MessageType.SIG_VALIDATION_STEP_1 -> runBlocking { signer.sigValidationStep1(currentMessage) }
                MessageType.SIG_VALIDATION_STEP_2 -> runBlocking { signer.sigValidationStep2(currentMessage) }
                MessageType.SIG_VALIDATION_STEP_3 -> runBlocking { signer.sigValidationStep3(currentMessage) }
                MessageType.SIG_VALIDATION_STEP_4 -> runBlocking { signer.sigValidationStep4(currentMessage) }
                MessageType.SIG_VALIDATION_STEP_5 -> runBlocking { signer.sigValidationStep5(currentMessage) }
                MessageType.GET_SIGNATURE -> runBlocking { signer.getSignature(currentMessage) }
                MessageType.CANCEL_SINGING -> {
                    signer.cancelSigning(currentMessage)
                    completeHandleMessage(currentMessage)
                    return
                }

                // Stopping signing makes no signer call. It only marks the message complete.
                MessageType.MPC_STOP_SIGNING -> {
                    completeHandleMessage(currentMessage)
                    return
                }

                else -> {
                    // An unrecognised type is only logged. None of the callback's completion,
                    // error or response methods is invoked.
                    Logger.e("${signer.deviceId} - Unknown message type:${currentMessage.type}")
                    return
                }
            }

            if (response != null) {
                // The response's phase names the message type expected next. UNKNOWN and
                // CMP_ADD_USER phases do not trigger onAwaitNextMessage.
                val phase = MessageType.from(response.payload.phase)
                if (!listOf(MessageType.UNKNOWN, MessageType.CMP_ADD_USER).contains(phase)) {
                    callback.onAwaitNextMessage(phase)
                }
                // Completion waits until the callback has handled the response. Passing true
                // completes the message, and false reports it as an error.
                callback.onResponseHandleMessage(response) { res ->
                    if (res) {
                        completeHandleMessage(currentMessage)
                    } else {
                        Logger.e("${signer.deviceId} - onErrorHandleMessage: message:$currentMessage")
                        callback.onErrorHandleMessage(currentMessage)
                    }
                }
            }
        } catch (exception: Exception) {
            // This catch also covers exceptions thrown inside runBlocking. By this point
            // onBeginHandleMessage has already fired for the message.
            Logger.e(exception, "${signer.deviceId} - onErrorHandleMessage: message:${exception.message}, cause:${exception.cause}")
            callback.onErrorHandleMessage(currentMessage)
        }
    }

    /**
     * Shared by the cancel and stop branches, the CMP secret step and the response result. It
     * logs, then tells the callback the message is done.
     */
    private fun completeHandleMessage(message: MPCMessage, details: String = "") {
        Logger.i("${signer.deviceId} - completed handling message ${message.type} id:${message.id}")
        callback.onCompleteHandleMessage(message)
    }
}
