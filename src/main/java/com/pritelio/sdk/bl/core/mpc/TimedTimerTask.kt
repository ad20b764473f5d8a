package com.pritelio.sdk.bl.core.mpc

import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * A [TimerTask] that knows how long ago it was created, i.e. how long its timer has been waiting.
 */
abstract class TimedTimerTask : TimerTask() {
    private val createdAtMillis = System.currentTimeMillis()

    val elapsedTimeSeconds: Long
        get() = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - createdAtMillis)
}
