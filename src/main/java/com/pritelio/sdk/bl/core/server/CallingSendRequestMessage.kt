/*
 * Builds, only when invoked, a log line naming the method of a request being sent.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.Request

private class CallingSendRequestMessage(
    private val request: Request,
) : () -> String {
    override fun invoke() = "calling sendRequest for ${request.method}"
}
