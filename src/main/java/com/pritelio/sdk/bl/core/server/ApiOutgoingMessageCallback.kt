/*
 * Adapts a raw (body, error) reply into an Api.Result for the given callback, parsing the body
 * with the shared Api.gson instance.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

internal class ApiOutgoingMessageCallback(private val callback: (Api.Result<Any?>?) -> Unit, private val deviceId: String): (String?, String?) -> Unit {
    override fun invoke(responseBody: String?, errorMessage: String?) {
        Logger.d({ "$deviceId - handleOutgoingMessage result: $responseBody, error: $errorMessage" })
        val gson = Api.gson
        // A malformed body throws and is turned into null; the callback still runs once, and
        // errorMessage is only logged, never passed on.
        val result: Api.Result<Any?>? = try {
            gson.fromJson(responseBody, (object : TypeToken<Api.Result<Any?>>() {}).type)
        } catch(throwable : Throwable) {
            Logger.e(throwable, "Failed to parse message payload")
            null
        }
        result?.error?.let { error ->
            Logger.e("Failed to send message, error:$error")
        }
        callback(result)
    }
}
