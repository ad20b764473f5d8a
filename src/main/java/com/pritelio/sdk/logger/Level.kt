package com.pritelio.sdk.logger

import androidx.annotation.Keep

/**
 * The SDK's public log level. Values match com.pritelio.logger.Logger.Level; a lower value means
 * more detail.
 */
@Keep
enum class Level(val value: Int) {
    NONE(0),
    VERBOSE(1),
    DEBUG(2),
    INFO(3),
    WARN(4),
    ERROR(5);
}
