package com.pritelio.sdk.bl.useraction

import com.pritelio.logger.Logger

/**
 * Logs the receiver string at verbose level.
 */
fun String.forTests() {
    Logger.v(this)
}
