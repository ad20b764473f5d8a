/*
 * Sends an end-user takeover request from a suspending call, placing the given TakeoverRequestBody
 * as the only parameter of a TakeoverRequest. Control follows two paths: the first interceptor
 * that returns a body answers locally, otherwise the request is serialized and handed to
 * OutgoingMessagesManager. Both paths parse the reply the same way into
 * Api.Result<TakeoverResponse>. Each passes the result, or null, to the ExecuteCallback built from
 * the continuation.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.client.extensions.isNotNullAndNotEmpty
import com.pritelio.sdk.bl.core.server.models.TakeoverRequest
import com.pritelio.sdk.bl.core.server.models.TakeoverRequestBody
import com.pritelio.sdk.bl.core.server.models.TakeoverResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine

@Suppress("MemberVisibilityCanBePrivate")
internal class RequestEndUserTakeoverCall(
    val provider: HeaderProvider,
    val body: TakeoverRequestBody,
    val client: ApiClient,
    val service: ApiServiceImpl,
    val timeoutInterceptor: TimeoutInterceptor
) : ServiceCall<TakeoverResponse> {

    override suspend fun execute(): Response<TakeoverResponse> {

        return suspendCancellableCoroutine { cont ->

            val selfDeviceId = provider.deviceId()

            val endUserTakeover = TakeoverRequest(
                headers = HashMap(),
                params = arrayListOf(body)
            )

            val wrapper =
                ExecuteCallback(
                    service,
                    cont,
                    timeoutInterceptor,
                    endUserTakeover.method
                )

            if (endUserTakeover.method != "upload_logs") {
                Logger.d(HandleOutgoingMessageLog(
                    selfDeviceId,
                    endUserTakeover)
                )
            }

            // Parses an intercepted reply, and errorMessage is only logged. A body that throws
            // while parsing yields null. A result that carries an error is still passed on after
            // its error is logged.
            val interceptHandler: (String?, String?) -> Unit = { responseBody, errorMessage ->
                Logger.d { "$selfDeviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" }

                val result = try {
                    Api.gson.fromJson<Api.Result<TakeoverResponse>>(responseBody, object : TypeToken<Api.Result<TakeoverResponse>>() {}.type)
                } catch (t: Throwable) {
                    Logger.e(t, "Failed to parse message payload")
                    null
                }
                result?.run {
                    error?.run {
                        Logger.e("Failed to send message, error:$this")
                    }
                }
                wrapper.invoke(result)
            }

            var intercepted = false
            // The first interceptor that yields a response short-circuits the request
            for (interceptor in client.interceptors()) {
                // This local body shadows the constructor's TakeoverRequestBody inside the loop
                // and holds the interceptor's reply. The first non-empty reply is parsed and ends
                // the loop without any network send.
                val body = interceptor.intercept(selfDeviceId, endUserTakeover, ResponseBodyCallback(wrapper))
                if (body.isNotNullAndNotEmpty()) {
                    Logger.v(InterceptedResponseLog(endUserTakeover, body))
                    interceptHandler.invoke(body, null)
                    intercepted = true
                    break
                }
            }

            if (!intercepted) {
                val json = endUserTakeover.toJson(Api.gson)
                // If serialization yields null, the wrapper receives null and nothing is sent.
                if (json == null) {
                    wrapper.invoke(null)
                    return@suspendCancellableCoroutine
                }

                if (!json.contains("upload_logs")) {
                    Logger.d(HandleOutgoingRequestLog(selfDeviceId, json))
                }
                // The reply handler passed here repeats the parse-and-log steps of
                // interceptHandler. Any change to how takeover replies are parsed must be made in
                // both lambdas to keep the intercepted and sent paths consistent.
                OutgoingMessagesManager.execute(
                    selfDeviceId,
                    json,
                    { responseBody, errorMessage ->
                        Logger.d { "$selfDeviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" }

                        val result = try {
                            Api.gson.fromJson<Api.Result<TakeoverResponse>>(responseBody, object : TypeToken<Api.Result<TakeoverResponse>>() {}.type)
                        } catch (t: Throwable) {
                            Logger.e(t, "Failed to parse message payload")
                            null
                        }
                        result?.run {
                            error?.run {
                                Logger.e("Failed to send message, error:$this")
                            }
                        }
                        wrapper.invoke(result)
                    }
                )
            }
        }
    }
}
