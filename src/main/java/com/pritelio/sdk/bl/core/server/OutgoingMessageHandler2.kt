package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

internal class OutgoingMessageHandler2(
    private val callback: (Api.Result<Any?>?) -> Unit,
    private val deviceId: String,
) : (String?, String?) -> Unit {
    override fun invoke(responseBody: String?, errorMessage: String?) {
        Logger.d({
            "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage"
        })
        // A null body makes Gson return null, and a parse failure is logged and turned into null,
        // so the callback sees null in both cases and is never skipped.
        val result =
            runCatching {
                Api.gson.fromJson(
                    responseBody,
                    object : TypeToken<Api.Result<Any?>>() {}.type,
                ) as Api.Result<Any?>?
            }
                .onFailure {
                    Logger.e(it, "Failed to parse message payload")
                }.getOrNull()

        // errorMessage is only logged; only an error field inside the parsed body is reported
        // here.
        result?.error?.let { error ->
            Logger.e("Failed to send message, error:$error")
        }

        callback(result)
    }
}
