package com.pritelio.sdk.bl.logger.filelogger

import java.io.File
import java.util.logging.FileHandler
import java.util.logging.Formatter
import java.util.logging.LogRecord
import timber.log.Timber

/**
 * A Timber tree that writes the lines of its [LogFormatter] to rolling files through a
 * java.util.logging FileHandler: at most fileLimit files of SIZE_LIMIT bytes each, named by the
 * filename pattern in the given directory (%g is the file's generation number).
 */
class FileLoggerTree private constructor(
    private val handler: FileHandler,
    private val filter: Filter,
    private val formatter: LogFormatter
) : Timber.Tree() {

    override fun isLoggable(tag: String?, priority: Int): Boolean = filter.isLoggable(priority, tag)

    public override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (!filter.shouldLog(priority, tag, message, t)) return
        val line = formatter.format(priority, tag, message) + (t?.stackTraceToString() ?: "")
        handler.publish(LogRecord(Filter.logLevel(priority), line))
        handler.flush()
    }

    class Builder {
        private lateinit var dir: File
        private lateinit var fileName: String
        private var fileLimit = 1
        private var appendToFile = true
        private var filter: Filter = Filter.EMPTY
        private lateinit var formatter: LogFormatter

        fun file(dir: File) = apply { this.dir = dir }

        fun filename(fileName: String) = apply { this.fileName = fileName }

        fun fileLimit(fileLimit: Int) = apply { this.fileLimit = fileLimit }

        fun appendToFile(appendToFile: Boolean) = apply { this.appendToFile = appendToFile }

        fun filter(filter: Filter) = apply { this.filter = filter }

        fun formatter(formatter: LogFormatter) = apply { this.formatter = formatter }

        fun build(): FileLoggerTree {
            val handler = FileHandler(File(dir, fileName).absolutePath, SIZE_LIMIT, fileLimit, appendToFile)
            handler.encoding = Charsets.UTF_8.name()
            // The lines come formatted already; the handler writes them as they are.
            handler.formatter = object : Formatter() {
                override fun format(record: LogRecord): String = record.message
            }
            return FileLoggerTree(handler, filter, formatter)
        }
    }

    companion object {
        private const val SIZE_LIMIT = 1024 * 1024
    }
}
