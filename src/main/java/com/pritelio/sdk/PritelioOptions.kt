/*
 * Collects SDK settings through a fluent builder into an options object whose fields are readable
 * only inside the module. Each setter overwrites its field and returns the same builder, so calls
 * chain. Calling build again gives a new object from the builder's current values.
 */
package com.pritelio.sdk

import androidx.annotation.Keep
import com.pritelio.sdk.events.PritelioEventHandler
import com.pritelio.sdk.logger.Level

@Keep
class PritelioOptions private constructor(
    internal val env: Environment,
    internal val logLevel: Level,
    internal val eventHandler: PritelioEventHandler?,
    internal val logToConsole: Boolean = false
) {
    @Keep
    class Builder {
        private var eventHandler: PritelioEventHandler? = null
        private var logToConsole: Boolean = false
        /**
         * Unless set otherwise, the environment is DEFAULT, the log level is DEBUG and the event
         * handler stays null.
         */
        private var env: Environment = Environment.DEFAULT
        private var logLevel: Level = Level.DEBUG

        fun build(): PritelioOptions {
            return PritelioOptions(
                env = env,
                logLevel = logLevel,
                eventHandler = eventHandler,
                logToConsole = logToConsole
            )
        }

        fun setEnv(env: Environment): Builder {
            this.env = env
            return this
        }

        fun setEventHandler(eventHandler: PritelioEventHandler): Builder {
            this.eventHandler = eventHandler
            return this
        }

        fun setLogLevel(logLevel: Level): Builder {
            this.logLevel = logLevel
            return this
        }

        fun setLogToConsole(logToConsole: Boolean): Builder {
            this.logToConsole = logToConsole
            return this
        }
    }
}
