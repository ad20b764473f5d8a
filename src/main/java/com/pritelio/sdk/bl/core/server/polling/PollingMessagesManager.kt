/*
 * Runs background polls on an IO coroutine scope, one per device id and request id, for two kinds
 * of traffic. MPC messages go to IncomingMessagesManager, with an optional acknowledgement.
 * Add-device setup messages go to a callback and are guarded by a timeout. Each listen method
 * stops any poll under the same key before starting a new one, and each stop method cancels the
 * job, closes the poller and removes both from the shared maps. Public entry points are
 * synchronized on the object because jobs, pollers and timers are plain HashMaps.
 */
package com.pritelio.sdk.bl.core.server.polling

import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.pritelio.sdk.bl.core.mpc.AddDeviceMessageTimerTask
import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.mpc.MessageType
import com.pritelio.sdk.bl.core.mpc.TimeoutSettings
import com.pritelio.sdk.bl.core.server.incoming.IncomingMessagesManager
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.logger.Logger
import java.util.Timer
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.cancellable

object PollingMessagesManager : CoroutineScope {

    /**
     * Parent job of every coroutine launched here; coroutineContext pairs it with Dispatchers.IO.
     */
    private var jobScope: Job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + jobScope

    /**
     * jobs and pollers are filled and emptied together under the same key, so an entry in one
     * normally has a partner in the other.
     */
    private val jobs = HashMap<String, Job>()
    private val pollers = HashMap<String, CoroutinePoller>()
    /**
     * One timer per add-device request key, so one request's schedule or reset leaves the others'.
     */
    private val timers = HashMap<String, Timer>()

    /**
     * For example, deviceId "d1" and id "42" give "d1-42". MPC polls and add-device polls share
     * this key space, so a stop of either kind removes whatever is stored under the key.
     */
    private fun buildKey(deviceId: String, id: String): String {
        return "$deviceId-$id"
    }

    /**
     * Blocks the calling thread until ackMPCMessage returns, so the ack is finished before
     * handleMessage resumes its continuation.
     */
    private fun DataRepository.sendMessageAck() =
        runBlocking {
            withContext(coroutineContext) {
                ackMPCMessage()
            }
        }

    private fun scheduleTimer(deviceId: String, requestId: String, callback: () -> Unit) {
        // Every add-device request uses the timeout configured for MPC_START_ADD_DEVICE.
        val timeOut = TimeoutSettings().timeOutForMessageType(MessageType.MPC_START_ADD_DEVICE)
        Logger.i("$deviceId - requestId: $requestId schedule new timer for $timeOut")
        val timer = Timer()
        // put returns the timer already stored under the key, and cancelling it leaves at most one
        // pending timer per request.
        timers.put(buildKey(deviceId, requestId), timer)?.cancel()
        // Fires once after timeOut, and the callback runs on this Timer's own thread rather than
        // in the coroutine scope.
        timer.schedule(
            AddDeviceMessageTimerTask(deviceId, requestId) {
                Logger.i("$deviceId - requestId: $requestId  timer expired")
                callback()
            }, timeOut
        )
    }

    /**
     * messageId is used only in the log line.
     */
    private fun resetTimer(deviceId: String, messageId: String, requestId: String) {
        Logger.i("$deviceId - requestId: $requestId - messageId: $messageId -reset timer")
        // Cancelling discards the pending task, and removing the entry makes a second reset a
        // no-op.
        timers.remove(buildKey(deviceId, requestId))?.cancel()
    }

    private fun startPollingMessages(
        context: Context,
        deviceId: String,
        id: String,
        sendAck: Boolean,
        pollOnlySingleMessage: Boolean
    ) {
        val key = buildKey(deviceId, id)
        // Each start builds a fresh repository and poller, so a restarted poll shares no poller
        // state with the one it replaced.
        val repository = DataRepository(context, deviceId, id)
        val coroutinePoller = CoroutinePoller(repository, Dispatchers.IO)

        val job = launch {
            val mpcMessageFlow = coroutinePoller.pollMessages()
            Logger.i("$deviceId - startPollingMessages for $id")
            mpcMessageFlow.cancellable().collect { mpcMessage ->
                ensureActive()
                handleMessage(
                    context, mpcMessage, deviceId, repository, id, sendAck, pollOnlySingleMessage
                )
            }
        }

        // These are stored while the caller still holds the object's lock, so a stop triggered
        // from the new coroutine waits until the entries exist.
        jobs[key] = job
        pollers[key] = coroutinePoller
    }

    private fun startPollingAddDeviceMessages(
        context: Context, deviceId: String, requestId: String, callback: (AddDeviceSetupMessage?) -> Unit
    ) {
        // The timer is armed before polling starts; on expiry it stops this poll and reports null
        // to the callback.
        scheduleTimer(deviceId, requestId) {
            stopPollingAddDeviceMessages(deviceId, requestId)
            callback(null)
        }
        val key = buildKey(deviceId, requestId)
        val repository = DataRepository(context, deviceId, requestId)
        val coroutinePoller = CoroutinePoller(repository, Dispatchers.IO)

        val job = launch {
            val addDeviceRequestFlow = coroutinePoller.pollAddDeviceMessages()
            Logger.i("$deviceId - startPollingAddDeviceMessages for requestId: $requestId")
            addDeviceRequestFlow.cancellable().collect { message ->
                ensureActive()
                // Polling is not stopped after a message arrives, so the callback can receive
                // several messages until a stop or the timeout.
                handleAddDeviceMessage(
                    message, deviceId, requestId, callback
                )
            }
        }

        jobs[key] = job
        pollers[key] = coroutinePoller
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    @Synchronized
    fun isPolling(deviceId: String, id: String? = null): Boolean {
        // With a null id, any running job counts, whatever its deviceId.
        val isPollingJobsRunning = if (id == null) {
            jobs.values.any { it.isActive }
        } else {
            val key = buildKey(deviceId, id)
            jobs[key]?.isActive ?: false
        }

        val isCoroutinePollersRunning = if (id == null) {
            pollers.values.any { it.dispatcher?.isActive == true }
        } else {
            val key = buildKey(deviceId, id)
            pollers[key]?.dispatcher?.isActive ?: false
        }
        // A poll counts only when both its job and its poller's dispatcher are active.
        return isPollingJobsRunning && isCoroutinePollersRunning
    }

    @Synchronized
    fun listenForMPCMessages(
        context: Context, deviceId: String, id: String, sendAck: Boolean = false, pollOnlySingleMessage: Boolean = false
    ) {
        // Stopping first cancels an older poll under the same key, so its job and poller are not
        // left running untracked.
        stopPollingMessages(deviceId, id)
        startPollingMessages(context, deviceId, id, sendAck, pollOnlySingleMessage)
    }

    @Synchronized
    fun listenForAddDeviceMessages(
        context: Context, deviceId: String, requestId: String, callback: (AddDeviceSetupMessage?) -> Unit
    ) {
        // This also cancels the old request's timer, and startPollingAddDeviceMessages then arms a
        // new one.
        stopPollingAddDeviceMessages(deviceId, requestId)
        startPollingAddDeviceMessages(context, deviceId, requestId, callback)
    }

    @Synchronized
    fun stopPollingMessages(deviceId: String, id: String) {
        val key = buildKey(deviceId, id)

        // The job is cancelled before its entry is removed. A missing key leaves both maps
        // unchanged.
        jobs[key]?.apply {
            cancel()
            jobs.remove(key)
        }
        pollers[key]?.apply {
            close()
            pollers.remove(key)
        }
        Logger.i("$deviceId - stopPollingMessages for $id")
    }

    @Synchronized
    fun stopPollingAddDeviceMessages(deviceId: String, requestId: String) {
        val key = buildKey(deviceId, requestId)

        jobs[key]?.apply {
            cancel()
            jobs.remove(key)
        }
        pollers[key]?.apply {
            close()
            pollers.remove(key)
        }
        // The timer is reset even when no job or poller existed for the key.
        resetTimer(deviceId, requestId, requestId)
        Logger.i("$deviceId - stopPollingAddDeviceMessages for requestId: $requestId")
    }

    @Keep
    private fun handleIncomingMessage(context: Context, deviceId: String, message: MPCMessage, callback: (Boolean) -> Unit) {
        Logger.i("$deviceId - handleIncomingMessage started")
        Logger.d({ "$deviceId - handleIncomingMessage: $message" })
        // Hands the message to the IncomingMessagesManager instance for this context and deviceId,
        // which reports the outcome through callback.
        IncomingMessagesManager.getInstance(context, deviceId).handleIncomingMessage(message, callback)
        Logger.i("$deviceId - handleIncomingMessage completed")
    }

    /**
     * The result is the handler's isMessageHandled flag, or false for a null message. The
     * collector does not take the next message until one of the resume calls below runs.
     */
    private suspend fun handleMessage(
        context: Context,
        mpcMessage: MPCMessage?,
        deviceId: String,
        repository: DataRepository,
        id: String,
        sendAck: Boolean,
        pollOnlySingleMessage: Boolean
    ): Boolean = suspendCancellableCoroutine { continuation ->
        runBlocking {
            withContext(Dispatchers.IO) {
                // If the continuation was already cancelled, nothing here resumes it, and
                // cancellation ends the suspension.
                if (continuation.isActive) {
                    if (mpcMessage != null) {
                        if (pollOnlySingleMessage) {
                            // This cancels the job that runs this collector, so no further message
                            // is collected, but the current message is still handed to the
                            // handler.
                            this@PollingMessagesManager.stopPollingMessages(deviceId, id)
                        }
                        handleIncomingMessage(context, deviceId, mpcMessage) { isMessageHandled ->
                            Logger.i("$deviceId - Handled message ${mpcMessage.id} : $isMessageHandled for $id")
                            if (sendAck) {
                                repository.sendMessageAck()
                            }
                            // Resumed only after the optional ack, so the next message waits for
                            // the acknowledgement.
                            continuation.resume(isMessageHandled)
                        }
                    } else {
                        Logger.i("$deviceId - No mpcMessage for $id")
                        // A null poll result is not an error; polling continues with the next
                        // emission.
                        continuation.resume(false)
                    }
                }
            }
        }
    }

    private suspend fun handleAddDeviceMessage(
        message: AddDeviceSetupMessage?,
        deviceId: String,
        requestId: String,
        callback: (AddDeviceSetupMessage?) -> Unit
    ) {
        // The Boolean result is discarded; the suspension only holds the collector until the
        // callback has returned.
        suspendCancellableCoroutine<Boolean> { continuation ->
            runBlocking {
                withContext(Dispatchers.IO) {
                    if (continuation.isActive) {
                        if (message != null) {
                            callback(message)
                            Logger.i("$deviceId - Handled AddDeviceMessage ${message.id} for $requestId")
                            continuation.resume(true)
                        } else {
                            Logger.i("$deviceId - No message for $requestId")
                            continuation.resume(false)
                        }
                    }
                }
            }
        }
    }
}
