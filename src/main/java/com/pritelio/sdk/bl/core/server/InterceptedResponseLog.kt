/*
 * Builds, when invoked, the log line for a request method answered by an interceptor instead of
 * the network.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.Request

internal class InterceptedResponseLog(
    private val request: Request,
    private val responseBody: String
): () -> String {
    override fun invoke(): String = "Intercepted Api call ${request.method} and return response: $responseBody"
}
