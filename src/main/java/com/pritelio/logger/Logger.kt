/*
 * Routes every log call through one replaceable handler kept in shared companion state. Only debug
 * and verbose are filtered by level; error, warn and info always reach the handler. The default
 * handler discards everything, so nothing is emitted until setLogHandler installs a real one.
 * Throwable-first overloads of e and w forward exactly like their message-first counterparts.
 */
package com.pritelio.logger

class Logger {
    companion object {
        /**
         * Shared by all callers and INFO by default, so debug and verbose output is dropped until
         * the level is changed.
         */
        private var logLevel: Level = Level.INFO
        private var logHandler: LogHandler = EmptyLogHandler()

        @JvmStatic
        fun d(message: String, throwable: Throwable? = null) {
            // Passes when the level value is at most 2; at INFO (3), for example, debug messages
            // are dropped.
            if (logLevel.value <= Level.DEBUG.value) {
                logHandler.d(message, throwable)
            }
        }

        @JvmStatic
        fun e(message: String, throwable: Throwable? = null) {
            logHandler.e(message, throwable)
        }

        @JvmStatic
        fun v(message: String, throwable: Throwable? = null) {
            // Verbose output goes out only when the level is exactly VERBOSE.
            if (logLevel == Level.VERBOSE) {
                logHandler.v(message, throwable)
            }
        }

        @JvmStatic
        fun w(message: String, throwable: Throwable? = null) {
            logHandler.w(message, throwable)
        }
        /**
         * The throwable comes first here, so callers can pass it positionally before the message.
         */
        @JvmStatic
        fun e(throwable: Throwable? = null, message: String) {
            logHandler.e(message, throwable)
        }

        @JvmStatic
        fun w(throwable: Throwable? = null, message: String) {
            logHandler.w(message, throwable)
        }

        @JvmStatic
        fun i(message: String, throwable: Throwable? = null) {
            logHandler.i(message, throwable)
        }

        @JvmStatic
        fun setLogHandler(logHandler: LogHandler) {
            Logger.logHandler = logHandler
        }

        @JvmStatic
        fun setLogLevel(level: Level) {
            logLevel = level
        }
    }

    interface LogHandler {
        fun v(message: String, throwable: Throwable? = null)
        fun d(message: String, throwable: Throwable? = null)
        fun e(message: String, throwable: Throwable? = null)
        fun i(message: String, throwable: Throwable? = null)
        fun w(message: String, throwable: Throwable? = null)
    }

    enum class Level(val value: Int) {
        NONE(0),
        VERBOSE(1),
        DEBUG(2),
        INFO(3),
        WARN(4),
        ERROR(5);
    }

    class EmptyLogHandler : LogHandler {
        override fun v(message: String, throwable: Throwable?) {}

        override fun d(message: String, throwable: Throwable?) {}

        override fun e(message: String, throwable: Throwable?) {}

        override fun i(message: String, throwable: Throwable?) {}

        override fun w(message: String, throwable: Throwable?) {}
    }
}
