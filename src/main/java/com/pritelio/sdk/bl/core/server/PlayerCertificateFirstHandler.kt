/*
 * A (responseBody, errorMessage) function that logs the reply through a deferred message and
 * parses the body as Api.Result<String> with Gson. It logs any error the result reports and
 * forwards the result to the supplied callback. errorMessage is logged but not forwarded.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

internal class PlayerCertificateFirstHandler(private val callback: (Api.Result<String>?) -> Unit, private val deviceId: String):(String?, String?)->Unit {
    override fun invoke(responseBody: String?, errorMessage: String?) {
        // Parses the response body and hands the result (null if unparsable) to the callback
        Logger.d(PlayerCertificateFirstLogMessage(deviceId, responseBody, errorMessage))

        // Every throwable from parsing, including malformed JSON, collapses to null.
        val result = try {
            Api.gson.fromJson<Api.Result<String>>(
                responseBody,
                object : TypeToken<Api.Result<String>>() {}.type
            )
        } catch (e: Throwable) {
            Logger.e(e, "Failed to parse message payload")
            null
        }

        result?.let {
            it.error?.let { error ->
                Logger.e("Failed to send message, error:$error")
            }
        }

        // Results carrying an error are still delivered, not dropped.
        callback.invoke(result)
    }
}
