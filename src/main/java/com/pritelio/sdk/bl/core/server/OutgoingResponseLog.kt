/*
 * Builds, when invoked, the log line for a received response body and error message; either may be
 * null.
 */
package com.pritelio.sdk.bl.core.server

internal class OutgoingResponseLog(
    private val deviceId: String,
    private val responseBody: String?,
    private val errorMessage: String?
): () -> String {
    override fun invoke(): String {
        return "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage"
    }
}
