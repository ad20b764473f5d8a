/*
 * Converts a reply body into an Api.Result<CertificatesResponse> for callback. Gson parses it with
 * a TypeToken, which keeps the generic type. A null body or any Throwable during parsing yields
 * null, and callback is still called. The error argument only reaches the log, while an error
 * inside a parsed result is logged and passed on as is.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.CertificatesResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

internal class ServiceCertificatesAltResponseHandler(
    private val callback: (Api.Result<CertificatesResponse>?) -> Unit,
    private val deviceId: String
) : (String?, String?) -> Unit {
  override fun invoke(body: String?, error: String?) {
    Logger.d(ServiceCertificatesAltLogMessage(deviceId, body, error))

    val response: Api.Result<CertificatesResponse>? =
        try {
          Api.gson.fromJson<Api.Result<CertificatesResponse>>(
              body, object : TypeToken<Api.Result<CertificatesResponse>>() {}.type)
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
