package com.pritelio.sdk.bl.logger.filelogger

/**
 * A [Filter] that either includes or excludes log records based on their tag.
 *
 * @param tagPrefix a tag prefix to compare the tags to
 * @param include should matching tags be included or excluded
 */
class TagPrefixFilter(private val tagPrefix: String, private val include: Boolean) : Filter {

    /**
     * A null tag is rejected in both modes. An empty prefix matches every non-null tag.
     */
    override fun isLoggable(level: Int, tag: String?): Boolean {
        return when {
            tag == null -> false
            include -> tag.startsWith(tagPrefix)
            else -> !tag.startsWith(tagPrefix)
        }
    }

    /**
     * The message and throwable are ignored; only the tag decides.
     */
    override fun shouldLog(level: Int, tag: String?, message: String, throwable: Throwable?): Boolean {
        return isLoggable(level, tag)
    }
}
