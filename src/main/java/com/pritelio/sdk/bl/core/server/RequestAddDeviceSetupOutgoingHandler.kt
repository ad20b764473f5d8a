/*
 * Handles the outgoing-message reply for an add-device setup request, with the same parsing as the
 * intercept handler. The raw string becomes Api.Result<RequestAddDeviceSetupResponse>, or null,
 * and goes to callback.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.RequestAddDeviceSetupResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

internal class RequestAddDeviceSetupOutgoingHandler(
    private val callback: (Api.Result<RequestAddDeviceSetupResponse>?) -> Unit,
    private val deviceId: String
) : (String?, String?) -> Unit {
    override fun invoke(responseBody: String?, errorMessage: String?) {
        Logger.d { "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" }
        val result: Api.Result<RequestAddDeviceSetupResponse>? = try {
            Api.gson.fromJson(responseBody, object : TypeToken<Api.Result<RequestAddDeviceSetupResponse>>() {}.type)
        } catch (e: Throwable) {
            Result.failure<Api.Result<RequestAddDeviceSetupResponse>?>(e).exceptionOrNull()?.let {
                Logger.e(it, "Failed to parse message payload")
            }
            null
        }
        result?.let {
            it.error?.let { error ->
                Logger.e("Failed to send message, error:$error")
            }
        }
        // The callback runs on every path: a successful parse, a parse failure giving null, and a
        // result whose error was only logged.
        callback.invoke(result)
    }
}
