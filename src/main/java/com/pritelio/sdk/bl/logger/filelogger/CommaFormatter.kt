/*
 * Renders each log record as one line: a local timestamp to the millisecond, the level name, the
 * tag, an arrow, the message and a newline.
 */
package com.pritelio.sdk.bl.logger.filelogger

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

class CommaFormatter : LogFormatter {

    private val dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    private fun formatTimestamp(): String {
        return dateTimeFormatter.format(LocalDateTime.now())
    }

    override fun format(level: Int, tag: String?, message: String?): String {
        // Level names follow java.util.logging, so Log.ERROR prints SEVERE; a null tag or message
        // appears as null.
        return formatTimestamp() + ' ' +
            Filter.logLevelName(level) + ' ' + tag + " -->: " + message + '\n'
    }

    companion object {
        val instance = CommaFormatter()
    }
}
