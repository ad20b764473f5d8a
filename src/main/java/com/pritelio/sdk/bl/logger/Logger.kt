/*
 * Routes the SDK's log calls through a single replaceable handler held in the companion object,
 * together with a shared minimum level, a console switch and an optional file logger. Public
 * static calls and calls arriving from com.pritelio.logger.Logger through
 * DefaultInternalLogHandler both end in logHandler. The default handler filters by level, masks
 * sensitive parts of the text and writes to Logcat and, once init has run, to files. Until init is
 * called, fileLoggerTree stays null and nothing is written to disk.
 */
package com.pritelio.sdk.bl.logger

import android.content.Context
import android.util.Log

import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting

import com.pritelio.sdk.bl.logger.filelogger.CommaFormatter
import com.pritelio.sdk.bl.logger.filelogger.FileLoggerTree
import com.pritelio.sdk.bl.logger.filelogger.MaskSensitiveData
import com.pritelio.sdk.bl.logger.filelogger.TagPrefixFilter
import com.pritelio.sdk.logger.Level

import java.io.File
import java.io.IOException
import java.util.regex.Pattern

import kotlin.jvm.JvmStatic

@Keep
class Logger {
    /**
     * Contract that every log call in the SDK ends in; each method gets an explicit tag, the
     * message and an optional throwable.
     */
    interface LogHandler {
        fun error(
            tag: String,
            message: String,
            e: Throwable?,
        )

        fun info(
            tag: String,
            message: String,
            e: Throwable?,
        )

        fun warning(
            tag: String,
            message: String,
            e: Throwable?,
        )

        fun debug(
            tag: String,
            message: String,
            e: Throwable?,
        )

        fun verbose(
            tag: String,
            message: String,
            e: Throwable?,
        )
    }

    internal class DefaultLogHandler : LogHandler {
        /**
         * Cache of compiled masking patterns, filled on the first getPatterns call and then
         * reused.
         */
        private val patterns: ArrayList<Pattern> = arrayListOf()
        private fun getPatterns(): List<Pattern> {
            if (patterns.isEmpty()) {
                // Compiles one case-insensitive pattern per MaskSensitiveData entry, in the enum's
                // declared order.
                MaskSensitiveData.values().forEach {
                    patterns.add(Pattern.compile(it.regEx, Pattern.CASE_INSENSITIVE))
                }
            }
            return patterns
        }

        override fun error(
            tag: String,
            message: String,
            e: Throwable?,
        ) {
            // A message passes only when the configured level's value is at or below ERROR's
            // value, so raising the level silences lower severities.
            if ((level.value <= Level.ERROR.value)) {
                val messageMasked = maskMessage(message)
                // Logcat gets a tag rebuilt from the stack, not the tag argument; the file logger
                // below gets the argument.
                if (logToConsole) Log.e(callerTag(), messageMasked, e)
                fileLoggerTree?.log(Log.ERROR, tag, messageMasked, e)
            }
        }

        override fun info(
            tag: String,
            message: String,
            e: Throwable?,
        ) {
            if ((level.value <= Level.INFO.value)) {
                val messageMasked = maskMessage(message)
                if (logToConsole) Log.i(callerTag(), messageMasked, e)
                fileLoggerTree?.log(Log.INFO, tag, messageMasked, e)
            }
        }

        override fun warning(
            tag: String,
            message: String,
            e: Throwable?,
        ) {
            if ((level.value <= Level.WARN.value)) {
                val messageMasked = maskMessage(message)
                if (logToConsole) Log.w(callerTag(), messageMasked, e)
                fileLoggerTree?.log(Log.WARN, tag, messageMasked, e)
            }
        }

        /**
         * Debug and verbose output is dropped here whatever the level is.
         */
        override fun debug(
            tag: String,
            message: String,
            e: Throwable?,
        ) {
            // No-op
        }

        override fun verbose(
            tag: String,
            message: String,
            e: Throwable?,
        ) {
            // No-op
        }

        @VisibleForTesting
        fun maskMessage(message: String): String {
            var messageMasked = message
            // Any exception thrown while masking is swallowed, and whatever replacements were
            // already made are returned.
            runCatching {
                for (pattern in getPatterns()) {
                    // Each pattern is matched against the original message, not the partly masked
                    // one, and only its first match is used.
                    val matcher = pattern.matcher(message)
                    if (matcher.find()) {
                        // Group 2 is the captured sensitive text; if the pattern leaves it
                        // unmatched, nothing is replaced for that pattern.
                        val group = matcher.group(2)
                        // Literal replacement of the first occurrence of the captured text, which
                        // may sit earlier in the message than the match itself.
                        group?.let { messageMasked = messageMasked.replaceFirst(it, MASK_CARD) }
                    }
                }
            }
            return messageMasked
        }

        companion object {
            const val MASK_CARD = "[***]"
        }
    }

    /**
     * Bridges com.pritelio.logger.Logger into logHandler, so internal-library output gets the same
     * level check, masking and file output.
     */
    internal class DefaultInternalLogHandler : com.pritelio.logger.Logger.LogHandler {
        override fun e(
            message: String,
            e: Throwable?,
        ) {
            // callerTag skips this class too, because its name begins with the outer Logger class
            // name.
            logHandler.error(callerTag(), message, e)
        }

        override fun w(
            message: String,
            e: Throwable?,
        ) {
            logHandler.warning(callerTag(), message, e)
        }

        override fun i(
            message: String,
            e: Throwable?,
        ) {
            logHandler.info(callerTag(), message, e)
        }

        override fun d(
            message: String,
            e: Throwable?,
        ) {
            logHandler.debug(callerTag(), message, e)
        }

        override fun v(
            message: String,
            e: Throwable?,
        ) {
            logHandler.verbose(callerTag(), message, e)
        }
    }

    companion object {
        private const val TAG = "Pritelio"

        fun setLogToConsole(logToConsole: Boolean) {
            this.logToConsole = logToConsole
        }

        @JvmStatic
        fun isDebugLevel(): Boolean {
            // Compares level values, so it is true when the configured level is DEBUG or anything
            // with a lower value.
            return level.value <= Level.DEBUG.value
        }

        @JvmStatic
        fun isVerboseLevel(): Boolean {
            return level.value <= Level.VERBOSE.value
        }

        // Only INFO and above, or NONE, are accepted
        @JvmStatic
        fun setLogLevel(level: Level) {
            // Lower levels are ignored without error, and the current level stays as it was.
            if (level.value >= Level.INFO.value || level.value == Level.NONE.value) {
                this.level = level
                // Keeps the internal logger's level in step with this one.
                com.pritelio.logger.Logger.setLogLevel(toInternalLevel(level))
            }
        }

        private fun toInternalLevel(level: Level): com.pritelio.logger.Logger.Level {
            return when (level) {
                Level.NONE -> com.pritelio.logger.Logger.Level.NONE
                Level.VERBOSE -> com.pritelio.logger.Logger.Level.VERBOSE
                Level.DEBUG -> com.pritelio.logger.Logger.Level.DEBUG
                Level.INFO -> com.pritelio.logger.Logger.Level.INFO
                Level.WARN -> com.pritelio.logger.Logger.Level.WARN
                Level.ERROR -> com.pritelio.logger.Logger.Level.ERROR
            }
        }

        @JvmStatic
        fun e(
            message: String,
            e: Throwable? = null,
        ) {
            logHandler.error(callerTag(), message, e)
        }

        /**
         * Throwable-first overload, so Java and Kotlin callers can pass the exception before the
         * message.
         */
        @JvmStatic
        fun e(
            e: Throwable? = null,
            message: String,
        ) {
            logHandler.error(callerTag(), message, e)
        }

        @JvmStatic
        fun w(
            message: String,
            e: Throwable? = null,
        ) {
            logHandler.warning(callerTag(), message, e)
        }

        @JvmStatic
        fun w(
            e: Throwable? = null,
            message: String,
        ) {
            logHandler.warning(callerTag(), message, e)
        }

        @JvmStatic
        fun i(
            message: String,
            e: Throwable? = null,
        ) {
            logHandler.info(callerTag(), message, e)
        }

        /**
         * Empty body: the lambda is never invoked, so building the message costs nothing.
         */
        @JvmStatic
        fun d(
            message: () -> String,
            e: Throwable? = null,
        ) {
        }

        /**
         * The same with the message last, for callers that pass it as a trailing lambda.
         */
        @JvmStatic
        fun d(
            e: Throwable? = null,
            message: () -> String,
        ) = d(message, e)

        @JvmStatic
        fun d(
            message: String,
            e: Throwable? = null,
        ) {
        }

        fun v(
            message: () -> String,
            e: Throwable? = null,
        ) {
        }

        @JvmStatic
        fun v(
            message: String,
            e: Throwable? = null,
        ) {
        }

        // Tag built from the first stack frame outside the logger classes
        private fun callerTag(): String {
            // Creating a Throwable captures the current stack; the first frame outside both logger
            // classes is the caller.
            return Throwable().stackTrace.first {
                !it.className.startsWith(Logger::class.java.name) &&
                    !it.className.startsWith(com.pritelio.logger.Logger::class.java.name)
            }.let {
                "$TAG:${it.toSimpleClassName()}"
            }
        }

        /**
         * Matches one or more trailing "$digits" groups that mark anonymous or lambda classes.
         */
        private val ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$")

        /**
         * Example: "com.x.Foo$Bar$1$2" becomes "Foo$Bar$1$2" after the last dot, then "Foo$Bar"
         * once the trailing groups are stripped, giving the tag "Pritelio:Foo$Bar".
         */
        private fun StackTraceElement.toSimpleClassName(): String =
            className.substringAfterLast('.').let { name ->
                ANONYMOUS_CLASS.matcher(name).let { m ->
                    if (m.find()) m.replaceAll("") else name
                }
            }

        private var fileLoggerTree: FileLoggerTree? = null
        /**
         * Defaults to INFO, the lowest level that setLogLevel accepts other than NONE.
         */
        private var level: Level = Level.INFO
        private var logToConsole = false
        /**
         * Shared handler used by every static method and by DefaultInternalLogHandler.
         */
        private var logHandler: LogHandler = DefaultLogHandler()

        @Throws(IOException::class)
        fun init(context: Context) {
            // Runs only the first time, so calling it again neither rebuilds the file logger nor
            // registers a second internal handler.
            if (fileLoggerTree == null) {
                // Appends to files in the "pritelio" directory under the app's files dir, keeps a
                // limit of two files, and passes only entries whose tag starts with "Pritelio".
                fileLoggerTree =
                    FileLoggerTree.Builder()
                        .appendToFile(true)
                        .file(getFilesDir(context))
                        .filename("pritelio_log%g.log")
                        .filter(TagPrefixFilter(TAG, true))
                        .fileLimit(2)
                        .formatter(CommaFormatter.instance)
                        .build()
                // Internal-library output is only routed through this logger once init has run.
                com.pritelio.logger.Logger.setLogHandler(DefaultInternalLogHandler())
            }
        }

        fun getFilesDir(context: Context): File {
            // Creates the directory on demand so the file logger has a place to write.
            val logDir = File(context.filesDir, "pritelio")
            if (!logDir.exists()) {
                logDir.mkdirs()
            }
            return logDir
        }
    }
}
