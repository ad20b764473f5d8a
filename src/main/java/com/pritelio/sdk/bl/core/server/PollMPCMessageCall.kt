/*
 * Polls the server for the next MPC message from a suspending call, following the same route as
 * the add-device poll. Registered interceptors may answer first; otherwise the serialized request
 * goes through OutgoingMessagesManager. Either way, the raw string is parsed as
 * Api.Result<MPCMessage> and handed to ExecuteCallback, which owns the suspended continuation.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.client.extensions.isNotNullAndNotEmpty
import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.MPCMessageRequestBody
import com.pritelio.sdk.bl.core.server.models.PollMPCMessageRequest
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Same flow as the add-device poll, but the result is completed through ExecuteCallback.
 */
internal class PollMPCMessageCall(
    private val provider: HeaderProvider,
    private val body: MPCMessageRequestBody,
    private val client: ApiClient,
    private val service: ApiServiceImpl,
    private val interceptor: TimeoutInterceptor
) : ServiceCall<MPCMessage> {

    override suspend fun execute(): Response<MPCMessage> {
        // Leaving this block, including the early return after an interception, only ends setup;
        // resumption happens through the continuation held by callback.
        return suspendCancellableCoroutine { continuation ->
            val deviceId = provider.deviceId()


            val headers = hashMapOf<String, String>()
            val request = PollMPCMessageRequest(headers, arrayListOf(body))
            val callback = ExecuteCallback(service, continuation, interceptor, request.method)

            if (request.method != "upload_logs") {
                Logger.d(HandleOutgoingMessageLog(deviceId, request))
            }

            // Gson returns null for a null body, so a missing response and an unparseable one both
            // reach callback as null. A result whose error field is set is logged and still
            // delivered unchanged.
            val handleResponse = { responseBody: String?, errorMessage: String? ->
                Logger.d { "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" }
                val result: Api.Result<MPCMessage>? = try {
                    Api.gson.fromJson(responseBody, object : TypeToken<Api.Result<MPCMessage>>() {}.type)
                } catch (e: Throwable) {
                    Result.failure<Api.Result<MPCMessage>?>(e).exceptionOrNull()?.let {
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
                // The interceptor also receives a ResponseBodyCallback wrapping the same callback.
                // A non-null, non-empty return short-circuits the loop and skips the network send.
                val interceptedResponse = it.intercept(deviceId, request, ResponseBodyCallback(callback))
                if (interceptedResponse.isNotNullAndNotEmpty()) {
                    Logger.v(InterceptedResponseLog(request, interceptedResponse))
                    handleResponse.invoke(interceptedResponse, null)
                    return@suspendCancellableCoroutine
                }
            }

            // If serialization produces null, callback receives null and no message is queued. The
            // upload_logs check matches anywhere in the JSON text.
            request.toJson(Api.gson)?.let { body ->
                if (!body.contains("upload_logs")) {
                    Logger.d(HandleOutgoingRequestLog(deviceId, body))
                }
                OutgoingMessagesManager.execute(deviceId, body, handleResponse)
            } ?: callback.invoke(null)
        }
    }

}
