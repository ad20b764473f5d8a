/*
 * Parses a raw response body as a BroadcastMPCMessageResponse result, logs the body and any error
 * it holds, and passes the result, or null when parsing fails, to the callback; errorMessage is
 * only logged.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.logger.Logger

internal class BroadcastMpcResponseCallback(
    private val callback: ((Api.Result<*>?) -> Unit), private val deviceId: String,
) : (String?, String?) -> Unit {
    override fun invoke(responseBody: String?, errorMessage: String?) {
        Logger.d({
            "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage"
        })
        val result = Api.msgPayload<BroadcastMPCMessageResponse>(
            Api.gson,
            responseBody
        )
        if (result?.error != null) {
            Logger.e("Failed to send message, error:${result.error}")
        }
        callback.invoke(result)
    }
}
