/*
 * Timer task that logs when created and, once run by a Timer, logs the elapsed seconds and invokes
 * the supplied timeout action.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.TimedTimerTask
import com.pritelio.sdk.bl.logger.Logger

class ApiCallTimerTask(private val method: String, private val action: () -> Unit) : TimedTimerTask() {
    init {
        Logger.i("Api call waiting for method:$method")
    }

    override fun run() {
        Logger.i("Api call TIMEOUT: timed out after: $elapsedTimeSeconds seconds waiting for method:$method")
        action()
    }
}
