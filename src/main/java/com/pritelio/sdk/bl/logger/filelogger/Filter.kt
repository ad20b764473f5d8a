package com.pritelio.sdk.bl.logger.filelogger

import android.util.Log
import java.util.Locale

/**
 * Interface which controls filtering of log messages.
 */
interface Filter {

    /**
     * @param level a standard Android log level
     * @param tag a log tag, or null
     * @return whether the log message with the tag and level should be logged
     */
    fun isLoggable(level: Int, tag: String?): Boolean

    /**
     * @param level a standard Android log level
     * @param tag a log tag, or null
     * @param message a message string
     * @param throwable a throwable to log
     * @return whether the log message with the tag and level should be logged
     */
    fun shouldLog(level: Int, tag: String?, message: String, throwable: Throwable?): Boolean

    companion object {
        /**
         * Maps an Android log level to a java.util.logging level. ERROR and ASSERT both become
         * SEVERE, and any unknown level becomes FINEST.
         */
        fun logLevel(level: Int): java.util.logging.Level {
            return when (level) {
                Log.INFO -> java.util.logging.Level.INFO
                Log.DEBUG -> java.util.logging.Level.FINE
                Log.ASSERT -> java.util.logging.Level.SEVERE
                Log.ERROR -> java.util.logging.Level.SEVERE
                Log.WARN -> java.util.logging.Level.WARNING
                Log.VERBOSE -> java.util.logging.Level.FINER
                else -> java.util.logging.Level.FINEST
            }
        }

        /**
         * Returns the full level name, for example "WARNING", not a single letter.
         */
        fun logLevelName(level: Int): String {
            return logLevel(level).name.uppercase(Locale.getDefault())
        }

        /**
         * A [Filter] which ignores nothing.
         */
        val EMPTY: Filter = object : Filter {
            override fun isLoggable(level: Int, tag: String?): Boolean {
                return true
            }

            override fun shouldLog(level: Int, tag: String?, message: String, throwable: Throwable?): Boolean {
                return true
            }
        }
    }
}
