package com.pritelio.sdk.bl.useraction

import com.google.gson.Gson
import com.pritelio.logger.Logger

/**
 * Logs the receiver string at verbose level.
 */
fun String.forTests() {
    Logger.v(this)
}

/**
 * A user action: its command and payload are logged as JSON for the test framework; actions that
 * keep logForCrash also leave their command in the regular log.
 */
abstract class UserActionImpl {
    abstract val command: String
    abstract val data: Any
    open var logForCrash = true

    fun execute() {
        gson.toJson(mapOf("command" to command, "data" to data)).forTests()
        if (logForCrash) {
            Logger.i("user action: $command")
        }
    }

    companion object {
        val gson = Gson()
    }
}
