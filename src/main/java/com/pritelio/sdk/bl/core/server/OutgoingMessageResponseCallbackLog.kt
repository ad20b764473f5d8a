package com.pritelio.sdk.bl.core.server

/**
 * Log message supplier for the answer that completes a call; the text is built only when invoked.
 */
internal class OutgoingMessageResponseCallbackLog(
    private val method: String,
    private val result: Api.Result<*>?
) : () -> String {
    override fun invoke(): String = "handleOutgoingMessage response for $method: $result"
}
