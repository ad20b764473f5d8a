/*
 * Same text as HandleOutgoingMessageLog, but for an already serialized request string.
 */
package com.pritelio.sdk.bl.core.server

internal class HandleOutgoingRequestLog(
    private val deviceId: String,
    private val request: String
): () -> String {
    override fun invoke(): String = "$deviceId - handleOutgoingMessage request:$request"
}
