/*
 * Retrieves a backup and suspends until its parsed response is delivered. The request is first
 * offered to each client interceptor, and the first non-empty body is parsed in place with nothing
 * sent. Otherwise the serialized payload goes to OutgoingMessagesManager, whose reply runs through
 * the same parsing lambda. That lambda converts the body into an Api.Result and invokes the
 * ExecuteCallback holding the continuation.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.client.extensions.isNotNullAndNotEmpty
import com.pritelio.sdk.bl.core.server.models.GetBackupRequest
import com.pritelio.sdk.bl.core.server.models.GetBackupResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine

internal class GetBackupServiceCall(
    private val provider: HeaderProvider,
    private val client: ApiClient,
    private val service: ApiServiceImpl,
    private val interceptor: TimeoutInterceptor
) : ServiceCall<GetBackupResponse> {
    override suspend fun execute(): Response<GetBackupResponse> {
        return suspendCancellableCoroutine { continuation ->
            val uuid = provider.deviceId()

            // No parameters are needed, so the map is empty.
            val request = GetBackupRequest(HashMap<String, String>())

            val callback = ExecuteCallback(service, continuation, interceptor, request.method)

            if (request.method != "upload_logs") {
                Logger.d(HandleOutgoingMessageLog(uuid, request))
            }

            // errorMessage is written to the log only; the callback sees just the parsed result or
            // null.
            val handleOutgoingMessage: (String?, String?) -> Unit = { responseBody, errorMessage ->
                Logger.d({ "$uuid - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" })

                val result = try {
                    // If the body is not valid JSON, the exception is caught below and null is
                    // forwarded.
                    Api.gson.fromJson<Api.Result<GetBackupResponse>>(
                        responseBody, object : TypeToken<Api.Result<GetBackupResponse>>() {}.type
                    )
                } catch (e: Throwable) {
                    Logger.e(e, "Failed to parse message payload")
                    null
                }

                result?.let {
                    // Errors inside a parsed result do not stop delivery; they are logged and the
                    // result still goes to the callback.
                    it.error?.let { error ->
                        Logger.e("Failed to send message, error:$error")
                    }
                }

                callback.invoke(result)
            }

            // The first interceptor that returns a non-empty body answers the request locally
            for (interceptor in client.interceptors()) {
                // Each interceptor gets a fresh ResponseBodyCallback wrapping the same callback.
                val body = interceptor.intercept(uuid, request, ResponseBodyCallback(callback))
                if (body.isNotNullAndNotEmpty()) {
                    Logger.v(InterceptedResponseLog(request, body))
                    handleOutgoingMessage.invoke(body, null)
                    // Returns from the coroutine block early, so no network request is made.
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
                // A null serialization result is reported to the callback as null.
                callback.invoke(null)
            }
        }
    }
}
