/*
 * When built, logs that an add-device poll is waiting on a request. When run, logs a timeout with
 * the elapsed seconds and then invokes the supplied callback.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.sdk.bl.logger.Logger

open class AddDeviceMessageTimerTask internal constructor(
    private val deviceId: String,
    private val requestId: String,
    private val action: () -> Unit,
) : TimedTimerTask() {

    init {
        Logger.i("$deviceId - PollAddDevice Waiting:$requestId")
    }

    override fun run() {
        Logger.i("$deviceId - PollAddDevice TIMEOUT:$requestId, timed out after: $elapsedTimeSeconds seconds")
        action()
    }
}
