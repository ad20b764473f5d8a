package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

/**
 * Handles the response of an outgoing message: parses the response body, logs a parse failure
 * or a returned error, and passes the parsed result (or null) to [callback].
 */
internal class AllKeysMessageHandler(private val callback: ((Api.Result<ArrayList<GetAllKeysResponse>>?) -> Unit), private val deviceId: String) : (String?, String?) -> Unit {

    override fun invoke(responseBody: String?, errorMessage: String?) {
        Logger.d({ "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" })
        val typeToken = object : TypeToken<Api.Result<ArrayList<GetAllKeysResponse>>>() {}
        // Gson returns null for a null body. A parse exception is also turned into null, so the
        // callback cannot tell the two apart.
        val result: Api.Result<ArrayList<GetAllKeysResponse>>? = try {
            Api.gson.fromJson(responseBody, typeToken.type)
        } catch (throwable: Throwable) {
            Logger.e(throwable, "Failed to parse message payload")
            null
        }
        // The error is only logged. errorMessage never reaches the callback.
        result?.error?.let { error ->
            Logger.e("Failed to send message, error:$error")
        }
        callback(result)
    }
}
