/*
 * Polls the server for an add-device setup message from a suspending call. The single request body
 * is wrapped in a PollAddDeviceMessageRequest, and each registered interceptor may answer it
 * first; otherwise the request is serialized and handed to OutgoingMessagesManager. Both paths
 * feed a raw response string into one handler, which parses it as
 * Api.Result<AddDeviceSetupMessage> and passes that result, or null, to an ExecuteCallback holding
 * the coroutine's continuation.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.client.extensions.isNotNullAndNotEmpty
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.server.models.MPCMessageRequestBody
import com.pritelio.sdk.bl.core.server.models.PollAddDeviceMessageRequest
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine

internal class PollAddDeviceMessageCall(
    private val provider: HeaderProvider,
    private val body: MPCMessageRequestBody,
    private val client: ApiClient,
    private val service: ApiServiceImpl,
    private val interceptor: TimeoutInterceptor
) : ServiceCall<AddDeviceSetupMessage> {

    override suspend fun execute(): Response<AddDeviceSetupMessage> {
        // The coroutine stays suspended until the continuation given to ExecuteCallback is
        // resumed, so returning early from this block does not end execute.
        return suspendCancellableCoroutine { continuation ->
            val deviceId = provider.deviceId()

            val headers = hashMapOf<String, String>()
            val request = PollAddDeviceMessageRequest(headers, arrayListOf(body))
            val callback = ExecuteCallback(service, continuation, interceptor, request.method)

            if (request.method != "upload_logs") {
                Logger.d(HandleOutgoingMessageLog(deviceId, request))
            }

            // The interceptor and network paths share this handler. errorMessage is only logged. A
            // null body or a parse failure reaches the callback as null, and a result carrying an
            // error field is logged but still passed on.
            val handleResponse = { responseBody: String?, errorMessage: String? ->
                Logger.d { "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" }
                val result: Api.Result<AddDeviceSetupMessage>? = try {
                    Api.gson.fromJson(responseBody, object : TypeToken<Api.Result<AddDeviceSetupMessage>>() {}.type)
                } catch (e: Throwable) {
                    Result.failure<Api.Result<AddDeviceSetupMessage>?>(e).exceptionOrNull()?.let {
                        Logger.e(it, "Failed to parse message payload")
                    }
                    null
                }
                result?.let {
                    it.error?.let { error ->
                        Logger.e("Failed to send message, error:$error")
                    }
                }
                callback.invoke(result)
            }

            // intercept request and resume from interception if exists
            client.interceptors().forEach {
                // The first interceptor that returns a non-empty string decides the outcome: the
                // later interceptors are skipped and no network request is sent.
                val interceptedResponse = it.intercept(deviceId, request, ResponseBodyCallback(callback))
                if (interceptedResponse.isNotNullAndNotEmpty()) {
                    Logger.v(InterceptedResponseLog(request, interceptedResponse))
                    handleResponse.invoke(interceptedResponse, null)
                    return@suspendCancellableCoroutine
                }
            }

            // When toJson yields null, the callback gets null at once. Any body text containing
            // upload_logs suppresses the log, not only the method name.
            request.toJson(Api.gson)?.let { body ->
                if (!body.contains("upload_logs")) {
                    Logger.d(HandleOutgoingRequestLog(deviceId, body))
                }
                OutgoingMessagesManager.execute(deviceId, body, handleResponse)
            } ?: callback.invoke(null)

        }
    }
}
