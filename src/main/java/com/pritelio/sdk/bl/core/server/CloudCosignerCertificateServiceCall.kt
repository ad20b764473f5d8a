/*
 * Fetches a cloud cosigner certificate and suspends until the result arrives. execute wraps
 * everything in a cancellable coroutine and builds an ExecuteCallback around the continuation. It
 * first offers the request to each client interceptor, and a non-empty intercepted body is parsed
 * locally with no send. Otherwise the request is serialized and handed to OutgoingMessagesManager.
 * Both paths end in handleOutgoingMessage, which parses the body and passes the result to the
 * callback.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.client.extensions.isNotNullAndNotEmpty
import com.pritelio.sdk.bl.core.server.models.CloudCosignerCertificateResponse
import com.pritelio.sdk.bl.core.server.models.GetCloudCosignerCertificateRequest
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine

internal class CloudCosignerCertificateServiceCall(
    private val provider: HeaderProvider,
    private val client: ApiClient,
    private val service: ApiServiceImpl,
    private val interceptor: TimeoutInterceptor
) : ServiceCall<CloudCosignerCertificateResponse> {
    override suspend fun execute(): Response<CloudCosignerCertificateResponse> {
        // The continuation is handed only to ExecuteCallback, so the coroutine can resume only
        // through that callback.
        return suspendCancellableCoroutine { continuation ->
            val uuid = provider.deviceId()

            // The request carries an empty parameter map.
            val request = GetCloudCosignerCertificateRequest(HashMap<String, String>())

            val callback = ExecuteCallback(service, continuation, interceptor, request.method)

            if (request.method != "upload_logs") {
                Logger.d(HandleOutgoingMessageLog(uuid, request))
            }

            // Used by both the interceptor path and the network path. errorMessage is only logged
            // and never reaches the callback.
            val handleOutgoingMessage: (String?, String?) -> Unit = { responseBody, errorMessage ->
                Logger.d({ "$uuid - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" })

                val result = try {
                    // Any throwable, including a malformed body, becomes null, so parse failures
                    // reach the callback as null instead of escaping the coroutine block.
                    Api.gson.fromJson<Api.Result<CloudCosignerCertificateResponse>>(
                        responseBody, object : TypeToken<Api.Result<CloudCosignerCertificateResponse>>() {}.type
                    )
                } catch (e: Throwable) {
                    Logger.e(e, "Failed to parse message payload")
                    null
                }

                result?.let {
                    // A result that carries an error is still forwarded unchanged; the error is
                    // only logged.
                    it.error?.let { error ->
                        Logger.e("Failed to send message, error:$error")
                    }
                }

                callback.invoke(result)

            }

            // The first interceptor that returns a non-empty body answers the request locally
            for (interceptor in client.interceptors()) {
                val body = interceptor.intercept(uuid, request, ResponseBodyCallback(callback))
                if (body.isNotNullAndNotEmpty()) {
                    Logger.v(InterceptedResponseLog(request, body))
                    handleOutgoingMessage.invoke(body, null)
                    // Returning here skips the remaining interceptors and the network send.
                    return@suspendCancellableCoroutine
                }
            }

            request.toJson(Api.gson)?.let { payload ->
                if (!payload.contains("upload_logs")) {
                    Logger.d(HandleOutgoingRequestLog(uuid, payload))
                }

                OutgoingMessagesManager.execute(
                    uuid,
                    payload,
                    handleOutgoingMessage
                )

            } ?: run {
                // Reached when serialization yields null; the callback then gets null.
                callback.invoke(null)
            }
        }
    }
}
