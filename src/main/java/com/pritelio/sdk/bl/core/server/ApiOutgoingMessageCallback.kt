package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

internal class ApiOutgoingMessageCallback(private val callback: (Api.Result<Any?>?) -> Unit, private val deviceId: String): (String?, String?) -> Unit {
    override fun invoke(result: String?, error: String?) {
        Logger.d({ "$deviceId - handleOutgoingMessage result: $result, error: $error" })
        val gson = Api.gson
        // A parse failure becomes null instead of throwing, so callback below always runs once;
        // the transport error argument is only logged.
        val message: Api.Result<Any?>? = try {
            gson.fromJson(result, (object : TypeToken<Api.Result<Any?>>() {}).type)
        } catch(throwable : Throwable) {
            Logger.e(throwable, "Failed to parse message payload")
            null
        }
        message?.error?.let { error ->
            Logger.e("Failed to send message, error:$error")
        }
        callback(message)
    }
}
