/*
 * Logs when a wait for a takeover message of a given type begins, and if the timer fires, logs the
 * timeout and invokes the supplied callback.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.sdk.bl.logger.Logger

open class TakeoverMessageTimerTask(
    private val deviceId: String,
    private val messageType: MessageType,
    private val txId: String,
    private val action: ()->Unit
) : TimedTimerTask() {
    /**
     * Logging in init means creating the task marks the start of the wait.
     */
    init {
        Logger.i("$deviceId - TakeoverService Waiting:$txId, waiting for message:$messageType")
    }
    override fun run() {
        Logger.i("$deviceId - TakeoverService TIMEOUT:$txId, timed out after: $elapsedTimeSeconds seconds waiting for message:$messageType")
        action.invoke()
    }
}
