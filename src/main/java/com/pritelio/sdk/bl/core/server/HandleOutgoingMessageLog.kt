/*
 * Builds the log text for an outgoing Request, using its toString form, only when invoked.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.Request

internal class HandleOutgoingMessageLog(
    private val deviceId: String,
    private val request: Request
): () -> String {
    override fun invoke(): String = "$deviceId - handleOutgoingMessage request:$request"
}
