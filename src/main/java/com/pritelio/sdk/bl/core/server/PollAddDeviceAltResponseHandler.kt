/*
 * Turns a raw reply body into an Api.Result<AddDeviceSetupMessage> and passes it to callback. Gson
 * parses the body with a TypeToken, which keeps the generic type. A null body or any Throwable
 * during parsing gives null. The error argument is only logged, and callback runs once per
 * invocation, even when parsing fails.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

internal class PollAddDeviceAltResponseHandler(
    private val callback: (Api.Result<AddDeviceSetupMessage>?) -> Unit,
    private val deviceId: String
) : (String?, String?) -> Unit {
  override fun invoke(body: String?, error: String?) {
    Logger.d(PollAddDeviceAltLogMessage(deviceId, body, error))

    val response: Api.Result<AddDeviceSetupMessage>? =
        try {
          Api.gson.fromJson<Api.Result<AddDeviceSetupMessage>>(
              body, object : TypeToken<Api.Result<AddDeviceSetupMessage>>() {}.type)
        } catch (e: Throwable) {
          Logger.e(e, "Failed to parse message payload")
          null
        }

    if (response != null) {
      response.error?.let { error -> Logger.e("Failed to send message, error:$error") }
    }

    callback(response)
  }
}
