/*
 * Starts signing a transaction on the IO dispatcher through TransactionsRepo.approveTransaction
 * and handles the result it reports. A pending result hands off to MPC message polling, and a
 * final result is turned into a status and reported. The shared AtomicBoolean is set when signing
 * starts and cleared only in completeTransaction, so it stays set while a result is pending.
 * completeTransaction stops polling and sends a transaction event. It then passes the returned
 * signature to the optional callback.
 */
package com.pritelio.sdk.bl.repository.transaction

import android.content.Context
import com.pritelio.client.preferences.base.Preference
import com.pritelio.sdk.bl.core.server.polling.PollingMessagesManager
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.main.TransactionsRepo
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.transactions.TransactionSignature
import com.pritelio.sdk.transactions.TransactionSignatureStatus
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SignTransactionRepo(
    val context: Context,
    val storageManager: StorageManager,
    private val signTransactionRunning: AtomicBoolean,
    val callback: ((TransactionSignature) -> Unit)?,
) : CoroutineScope {
    /**
     * Parent job of every coroutine this scope launches, so cancelling it also cancels a signing
     * run in progress.
     */
    val job: CompletableJob = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * Called only after a failed approval; each line is prefixed with the device id so failures
     * can be matched to a device.
     */
    fun logUserState() {
        listOf(
            storageManager.startedRegistration,
            storageManager.isEnrolledPlayer
        ).forEach { logPreferenceState(it) }
        Logger.i(storageManager.deviceId + " - userState: " + storageManager.userState())
    }

    fun logPreferenceState(preference: Preference<Boolean>) {
        Logger.i(storageManager.deviceId + " - " + preference.key + ": " + preference.value())
    }

    /**
     * The flag is set before launching, so a caller checking it right after this call already sees
     * it as true.
     */
    fun signTransaction(txId: String) {
        signTransactionRunning.set(true)
        launch {
            withContext(coroutineContext) {
                val deviceId = storageManager.deviceId
                TransactionsRepo(
                    context,
                    deviceId,
                    txId
                ).approveTransaction(deviceId.toCharArray()) { transactionCallback ->
                    Logger.i(deviceId + " - signTransaction transactionCallback: ${transactionCallback}")
                    // No completion here: completeTransaction is not called, so the running flag
                    // stays set and polling takes over.
                    if(transactionCallback.pending)
                        PollingMessagesManager.listenForMPCMessages(context, deviceId, txId, false, true)
                    else {
                        val error = transactionCallback.error
                        val success = transactionCallback.approved
                        // True only when approval failed and the error is
                        // TransactionSigningTimeout. For example, approved=false with that error
                        // gives true, while approved=true gives false whatever the error is.
                        val failedOnTimeout = if(success) {
                            Logger.i(deviceId + " - Approve succeeded. id: " + txId)
                            false
                        }
                        else {
                            Logger.e(deviceId + " - Approve failed. id: " + txId)
                            logUserState()
                            transactionCallback.error == PritelioError.TransactionSigningTimeout
                        }
                        completeTransaction(txId, success, failedOnTimeout, error)
                    }
                }
            }
        }
    }

    fun completeTransaction(transactionId: String, success: Boolean, failedOnTimeout: Boolean, error: PritelioError?) {
        signTransactionRunning.set(false)
        Logger.i(storageManager.deviceId + " -Transaction " + transactionId + " is completed: " + success + ", error: " + error)
        // Polling for this device and transaction is stopped before the event is sent, whatever
        // the outcome.
        PollingMessagesManager.stopPollingMessages(storageManager.deviceId,transactionId)
        // Success wins first, then timeout, otherwise ERROR, so success=true gives COMPLETED even
        // if failedOnTimeout is true.
        val signature = EventManager.sendTransactionEvent(
            context,
            storageManager.deviceId,
            transactionId,
            if (success)
                TransactionSignatureStatus.COMPLETED
            else if (failedOnTimeout)
                TransactionSignatureStatus.TIMEOUT
            else
                TransactionSignatureStatus.ERROR,
            error)
        // With a null callback the event is still sent and nothing else happens.
        callback?.invoke(signature)
    }

}
