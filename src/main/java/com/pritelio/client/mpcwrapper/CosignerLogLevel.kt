package com.pritelio.client.mpcwrapper

/**
 * The levels the native cosigner library logs with, by their numeric value. The native side
 * spells the warning level WRAN.
 */
enum class CosignerLogLevel(val level: Int) {
    TRACE(0),
    DEBUG(1),
    INFO(2),
    WRAN(3),
    ERROR(4),
    FATAL(5);

    companion object {
        /**
         * Values below TRACE count as TRACE and values above FATAL as FATAL.
         */
        fun logLevel(level: Int): CosignerLogLevel = values()[level.coerceIn(TRACE.level, FATAL.level)]
    }
}
