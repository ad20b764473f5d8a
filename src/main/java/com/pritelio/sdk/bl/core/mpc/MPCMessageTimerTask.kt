/*
 * Waits on one expected MPC message: construction logs the wait, and when the timer fires, run
 * logs the elapsed seconds and calls the supplied timeout action.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.sdk.bl.logger.Logger

internal class MPCMessageTimerTask(
    val deviceId: String,
    val messageType: MessageType,
    val messageId: String,
    val action: () -> Unit,
) : TimedTimerTask() {
    init {
        Logger.i("$deviceId - MPCSetup Waiting:$messageId, waiting for message:$messageType")
    }

    override fun run() {
        Logger.i("$deviceId - MPCSetup TIMEOUT:$messageId, timed out after: $elapsedTimeSeconds seconds waiting for message:$messageType")
        action()
    }
}
