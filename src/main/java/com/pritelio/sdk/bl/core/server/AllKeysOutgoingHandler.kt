package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

/**
 * Handles the response of an outgoing message: parses the response body, logs a parse failure
 * or a returned error, and passes the parsed result (or null) to [callback].
 */
internal class AllKeysOutgoingHandler(private val callback: ((Api.Result<ArrayList<GetAllKeysResponse>>?) -> Unit), private val deviceId: String) : (String?, String?) -> Unit {

    override fun invoke(responseBody: String?, errorMessage: String?) {
        Logger.d({ "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" })
        val typeToken = object : TypeToken<Api.Result<ArrayList<GetAllKeysResponse>>>() {}
        // A null body and an unparsable body both produce a null result.
        val result: Api.Result<ArrayList<GetAllKeysResponse>>? = try {
            Api.gson.fromJson(responseBody, typeToken.type)
        } catch (throwable: Throwable) {
            Logger.e(throwable, "Failed to parse message payload")
            null
        }
        // A result carrying an error is still passed to callback in full; errorMessage appears
        // only in the log.
        result?.error?.let { error ->
            Logger.e("Failed to send message, error:$error")
        }
        callback(result)
    }
}
