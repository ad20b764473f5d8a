/*
 * Parses a raw response body into Api.Result and forwards it to callback, the same steps as the
 * response lambda inside ApiServiceImpl.sendRequest. A null or malformed body yields a null result
 * instead of an exception. A Result that carries an error is logged but still forwarded unchanged;
 * errorMessage is only logged.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal class ResponseCallbackAltHandler(
    private val callback: (Api.Result<Any?>?) -> Unit,
    private val deviceId: String
): (String?, String?) -> Unit {
    override fun invoke(responseBody: String?, errorMessage: String?) {
        Logger.d(ResponseCallbackLog(deviceId, responseBody, errorMessage))
        val gson = Api.gson
        var result: Api.Result<Any?>? = null
        try {
            val type: Type = object : TypeToken<Api.Result<Any?>>() {}.type
            result = gson.fromJson<Api.Result<Any?>>(responseBody, type)
        } catch (e: Throwable) {
            Logger.e(e, "Failed to parse message payload")
        }
        result?.let {
            it.error?.let { error ->
                Logger.e("Failed to send message, error:$error")
            }
        }

        callback(result)
    }
}
