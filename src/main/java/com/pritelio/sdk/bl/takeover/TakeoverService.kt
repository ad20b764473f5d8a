/*
 * Runs a key takeover for one request id: it builds an MPC signer and wrapper, starts a timeout
 * timer and registers a listener with the incoming message manager. Each batch of incoming
 * messages is queued on a single-thread executor as a TakeoverMessageHandler, whose callbacks
 * record message ids, reset the timer and report completion or error. Every outcome, whether
 * success, failure or timeout, goes through finishTakeover, which tears down listeners, timers,
 * signer and wrapper. An atomic counter lets only the first outcome reach the caller. The caller
 * gets PENDING as soon as the listener is registered.
 */
package com.pritelio.sdk.bl.takeover

import android.content.Context
import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.preferences.preferences.RSAMemoryPasswordCryptoPreference
import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.mpc.MPCSigner
import com.pritelio.sdk.bl.core.mpc.MPCSignerFactory
import com.pritelio.sdk.bl.core.mpc.MessageType
import com.pritelio.sdk.bl.core.mpc.TakeoverMessageTimerTask
import com.pritelio.sdk.bl.core.mpc.TimeoutSettings
import com.pritelio.sdk.bl.core.server.incoming.IncomingMessagesManager
import com.pritelio.sdk.bl.core.server.incoming.MPCListener
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.bl.logger.Logger
import java.util.Collections
import java.util.Timer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Takeover service, manages the takeover process
 */
internal class TakeoverService constructor(
    private val context: Context,
    private val deviceId: String,
    private val keyedSignatureProvider: KeyedSignatureProvider,
    private val timeoutSettings: TimeoutSettings = TimeoutSettings()
) {
    companion object {
        /**
         * Shared by every TakeoverService instance, so message ids seen by one takeover are
         * visible to all the others until destroy() clears the list. Synchronized, as the executor
         * and timer threads use it at once.
         */
        val handledMessages: MutableList<String> = Collections.synchronizedList(ArrayList())
    }

    /**
     * Replaced on each takeover() call and released in destroy(); the listener's lambda captures
     * its own local signer.
     */
    private var signer: MPCSigner? = null
    private var wrapper: MPCWrapper? = null

    /**
     * Holds the listeners registered by takeover() so destroy() can remove them from the shared
     * incoming message manager.
     */
    private val mpcListeners = ArrayList<MPCListener>()
    private val incomingMessagesManager: IncomingMessagesManager
    private var timer = Timer()
    /**
     * Counts finishTakeover calls; only the call that moves it from 0 to 1 invokes the callback.
     */
    private val handledCount = AtomicInteger()
    /**
     * A single thread, so message batches for this service are handled one at a time in arrival
     * order.
     */
    private var executor = Executors.newSingleThreadExecutor()

    init {
        incomingMessagesManager = IncomingMessagesManager.getInstance(context, deviceId)
    }

    /**
     * Reports the outcome to the incoming message manager asynchronously; the completion flag is
     * only logged.
     */
    private fun markMessageHandled(txId: String, message: MPCMessage, handled: Boolean) {
        Logger.i("$deviceId - requestId:$txId calling updateMessageToHandled")
        incomingMessagesManager.updateMessageToHandled(message.id, handled) { complete ->
            Logger.i("$deviceId - incomingMessagesManager update ${message.type}->${message.id} complete: $complete")
        }
    }

    /**
     * Stores the wrapper so destroy() can release its references once the takeover ends.
     */
    private fun createWrapper(): MPCWrapper {
        val wrapper = MPCWrapper()
        this.wrapper = wrapper
        return wrapper
    }

    /**
     * Clears the companion list for every instance, not just this one.
     */
    private fun destroy() {
        Logger.i("$deviceId - destroy")
        cancelTimers()
        mpcListeners.forEach {
            incomingMessagesManager.remove(it)
        }
        mpcListeners.clear()
        timer.cancel()
        timer.purge()
        signer?.destroy()
        wrapper?.destroyRefs()
        handledMessages.clear()
    }

    /**
     * Must run before a new takeover so that takeover's first finish can reach the callback again.
     */
    private fun resetState() {
        this.handledCount.set(0)
        timer = Timer()
    }

    fun takeover(requestId: String,
                 encrypter: RSAMemoryPasswordCryptoPreference,
                 callback: (TakeoverResult) -> Unit) {
        Logger.i("$deviceId - start takeover:$requestId")
        // The signer must exist before the listener is registered, because the handler closure
        // captures it.
        val signer = MPCSignerFactory.getInstance().create(context, deviceId, createWrapper(), keyedSignatureProvider)
        this.signer = signer
        resetState()
        // Arms the KEYS_TAKEOVER_SHARES timeout; its task calls finishTakeover with a TIMEOUT
        // result.
        startMessageTimeoutTimer(MessageType.KEYS_TAKEOVER_SHARES, requestId, callback)

        mpcListeners.add(incomingMessagesManager.getMPCListener(requestId) { messages ->
            Logger.i("$deviceId - queuing next message takeover:$requestId")

            // Messages whose ids are already in handledMessages are reported as handled through
            // isMessageHandled.
            executor.execute(TakeoverMessageHandler(signer, encrypter, messages, object: TakeoverMessageHandlerCallback {

                override fun isMessageHandled(message: MPCMessage): Boolean {
                    val handled = handledMessages.contains(message.id)
                    Logger.i("$deviceId - requestId:$requestId is message:${message.type}->${message.id} handled: $handled")
                    return handled
                }

                // Records the id before handling starts, so a redelivered copy is seen as handled.
                override fun onBeginHandleMessage(message: MPCMessage) {
                    handledMessages.add(message.id)
                    resetTimer(message.type, message.id, requestId)
                }

                override fun onCompleteHandleMessage(message: MPCMessage, takeoverData: TakeoverData) {
                    Logger.i("$deviceId, requestId:$requestId" + " - successfully completed message handling ${message.type} - ${message.id}")
                    markMessageHandled(requestId, message, true)
                    finishTakeover(requestId, TakeoverResult.SUCCESS(takeoverData), callback)
                }

                override fun onErrorHandleMessage(message: MPCMessage) {
                    Logger.i("$deviceId - error handle message:${message.messageType}, requestId:$requestId")
                    Logger.i("$deviceId - Failed takeover ${message.type} ->${message.id}")
                    markMessageHandled(requestId, message, false)
                    finishTakeover(requestId, TakeoverResult.FAILURE(message.type.name), callback)
                }
            }))
        })
        // Called synchronously before any message arrives; the final result comes later on the
        // executor or timer thread.
        callback(TakeoverResult.PENDING())
    }

    private fun startMessageTimeoutTimer(messageType: MessageType, txId: String, callback: (TakeoverResult) -> Unit) {
        Logger.i("$deviceId - txId: $txId messageType:$messageType - schedule new timer")
        timer = Timer()
        timer.schedule(TakeoverMessageTimerTask(deviceId, messageType, txId, {
            // The timeout result carries the same delay the timer was scheduled with, in
            // milliseconds.
            finishTakeover(txId, TakeoverResult.TIMEOUT(timeoutSettings.timeOutForMessageType(messageType)), callback)
        }), timeoutSettings.timeOutForMessageType(messageType))
    }

    /**
     * Can be reached from the timer thread and the executor thread, so the atomic counter decides
     * which result wins.
     */
    private fun finishTakeover(txId: String, result: TakeoverResult, callback: (TakeoverResult) -> Unit) {
        Logger.i("$deviceId - Finish takeover, result: ${result.name}")
        // Runs on every call, even duplicate ones, before the single-delivery check.
        destroy()
        // For example, if a success arrives first the counter goes to 1 and the callback runs; a
        // timeout firing later takes it to 2 and returns here.
        if (handledCount.incrementAndGet() != 1) {
            Logger.w("$deviceId - Callback already handled takeover")
            return
        }

        Logger.i("$deviceId - Complete: $txId")
        if (result is TakeoverResult.SUCCESS) {
            Logger.i("$deviceId - Completed takeover message")
        }

        // A 30000 ms timeout is logged as "Timeout: 30"; success gives a null reason.
        val reason = when (result) {
            is TakeoverResult.TIMEOUT -> "$deviceId - Timeout: ${TimeUnit.MILLISECONDS.toSeconds(result.duration)}"
            is TakeoverResult.FAILURE -> "$deviceId - Failure Message type - ${result.message}"
            else -> null
        }
        Logger.i("$deviceId - reason: $reason")

        callback(result)
    }

    /**
     * Cancels the pending timeout and replaces the timer with a fresh one that has no task
     * scheduled.
     */
    private fun resetTimer(messageType: MessageType, messageId: String, txId: String) {
        Logger.i("$deviceId - txId: $txId - messageType:$messageType - messageId: $messageId -reset timer")
        timer.cancel()
        timer.purge()
        timer = Timer()
    }

    /**
     * Stops whichever timer is current; cancel discards its scheduled tasks and purge removes them
     * from the queue.
     */
    private fun cancelTimers() {
        listOf(timer).forEach {
            it.cancel()
            it.purge()
        }
    }
}
