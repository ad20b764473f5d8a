/*
 * Enrolls one player by sending a request built from a PlayerBody and suspending until the reply
 * is handled. Interceptors from the ApiClient are asked first, and the first non-empty body they
 * return is parsed in place of a server reply. Otherwise the request is serialized and sent
 * through OutgoingMessagesManager, whose reply is parsed the same way. Every outcome reaches a
 * single ExecuteCallback holding the continuation.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.client.extensions.isNotNullAndNotEmpty
import com.pritelio.sdk.bl.core.server.models.EnrollPlayerRequest
import com.pritelio.sdk.bl.core.server.models.EnrollPlayerResponse
import com.pritelio.sdk.bl.core.server.models.PlayerBody
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine

internal class EnrollPlayerServiceCall (
    private val headerProvider: HeaderProvider,
    private val playerBody: PlayerBody,
    private val apiClient: ApiClient,
    private val ownerApi: ApiServiceImpl,
    private val timeoutInterceptor: TimeoutInterceptor)  :  ServiceCall<EnrollPlayerResponse>{
    override suspend fun execute(): Response<EnrollPlayerResponse> = suspendCancellableCoroutine { cont ->
        val deviceID = headerProvider.deviceId()
        // The header map is empty, and the body is a one-element list holding playerBody.
        val request = EnrollPlayerRequest(HashMap<String, String>(), arrayListOf(playerBody))
        // The callback receives the owning ApiServiceImpl, the continuation, the timeout
        // interceptor and the request's method name.
        val callback = ExecuteCallback(ownerApi, cont,timeoutInterceptor,request.method)
        // Requests whose method is upload_logs are not logged here.
        if (request.method != "upload_logs") {
            Logger.d(HandleOutgoingMessageLog(deviceID, request))
        }

        val handleOutputMessage = { responseBody: String?, errorMessage: String? ->
            Logger.d { "$deviceID - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" }
            val result: Api.Result<EnrollPlayerResponse>? = try {
                // Gson maps the body through a TypeToken so the generic EnrollPlayerResponse type
                // survives erasure. Any parse exception yields a null result.
                Api.gson.fromJson<Api.Result<EnrollPlayerResponse>>(responseBody, object : TypeToken<Api.Result<EnrollPlayerResponse>>() {}.type)
            } catch (e: Throwable) {
                Logger.e(e, "Failed to parse message payload")
                null
            }

            result?.error?.let {
                Logger.e("Failed to send message, error:$it")
            }
            callback.invoke(result)
        }

        // An interceptor may answer the request itself; the first non-empty answer is used.
        for (interceptor in apiClient.interceptors()) {
            val intercepted = interceptor.intercept(
                deviceID,
                request,
                ResponseBodyCallback(callback)
            )
            // isNotNullAndNotEmpty treats both null and "" as declined. For example, an
            // interceptor returning "" lets the next interceptor, or the network, handle the
            // request.
            if (intercepted.isNotNullAndNotEmpty()) {
                Logger.v(InterceptedResponseLog(request, intercepted))
                handleOutputMessage.invoke(intercepted, null)
                return@suspendCancellableCoroutine
            }
        }

        val json = request.toJson(Api.gson)
        if (json != null) {
            // This filter checks the whole JSON text, so any request whose serialized form
            // contains upload_logs skips this log.
            if (!json.contains("upload_logs")) {
                Logger.d(HandleOutgoingRequestLog(deviceID, json))
            }
            OutgoingMessagesManager.execute(deviceID, json) { responseBody, errorMessage ->
                Logger.d { "$deviceID - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" }
                val result: Api.Result<EnrollPlayerResponse>? = try {
                    Api.gson.fromJson<Api.Result<EnrollPlayerResponse>>(responseBody, object : TypeToken<Api.Result<EnrollPlayerResponse>>() {}.type)
                } catch (e: Throwable) {
                    Logger.e(e, "Failed to parse message payload")
                    null
                }

                result?.error?.let {
                    Logger.e("Failed to send message, error:$it")
                }
                callback.invoke(result)
            }
        } else {
            // Null JSON means nothing is sent, and the callback is invoked with a null result.
            callback.invoke(null)
        }
    }

}
