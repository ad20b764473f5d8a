/*
 * Sends an MPC setup request holding the given body as its single param. Interceptors are tried
 * first, and the first that returns a non-empty string answers the request locally. Otherwise the
 * request is serialized and sent through OutgoingMessagesManager. Both paths feed responseHandler,
 * which parses the body into Api.Result and hands it to the ExecuteCallback. That callback is the
 * only code given the continuation, so execute stays suspended until it is invoked.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.client.extensions.isNotNullAndNotEmpty
import com.pritelio.sdk.bl.core.server.models.MPCSetupRequest
import com.pritelio.sdk.bl.core.server.models.MPCSetupRequestBody
import com.pritelio.sdk.bl.core.server.models.MPCSetupRequestResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine

internal class MpcSetupServiceCall(
    private val provider: HeaderProvider,
    private val body: MPCSetupRequestBody,
    private val client: ApiClient,
    private val service: ApiServiceImpl,
    private val interceptor: TimeoutInterceptor,
) : ServiceCall<MPCSetupRequestResponse> {

    @Suppress("RemoveExplicitTypeArguments")
    override suspend fun execute(): Response<MPCSetupRequestResponse> = suspendCancellableCoroutine { cont ->
        val callDeviceId = provider.deviceId()
        val request = MPCSetupRequest(
            headers = hashMapOf<String, String>(),
            params = arrayListOf(body)
        )
        val cb =
            ExecuteCallback(service, cont, interceptor, request.method)
                .also {
                    if (request.method != "upload_logs") {
                        Logger.d(HandleOutgoingMessageLog(callDeviceId, request))
                    }
                }

        // Any Throwable while parsing becomes a null result. The errorMessage argument never
        // affects what cb receives.
        val responseHandler = { responseBody: String?, errorMessage: String? ->
            Logger.d({
                "$callDeviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage"
            })
            val apiResponse = try {
                // The explicit type arguments and TypeToken subclass keep the generic response
                // type that erasure would otherwise drop.
                Api.gson.fromJson<Api.Result<MPCSetupRequestResponse>?>(
                    responseBody,
                    object : TypeToken<Api.Result<MPCSetupRequestResponse>?>() {}.type
                )
            } catch (e: Throwable) {
                Logger.e(e, "Failed to parse message payload")
                null
            }.apply {
                this?.error?.let {
                    Logger.e("Failed to send message, error:$it")
                }
            }.also {
                cb(it)
            }
        }

        // The first interceptor that answers the request locally short-circuits the send
        client.interceptors().forEach {
            // The interceptor gets cb wrapped in ResponseBodyCallback.
            val interceptedResponse = it.intercept(callDeviceId, request, ResponseBodyCallback(cb))
            if (interceptedResponse.isNotNullAndNotEmpty()) {
                Logger.v(InterceptedResponseLog(request, interceptedResponse))
                responseHandler.invoke(interceptedResponse, null)
                // This exits only the lambda. cb has already run synchronously through
                // responseHandler.
                return@suspendCancellableCoroutine
            }
        }

        request.toJson(Api.gson)
            ?.also {
                if (!it.contains("upload_logs")) {
                    Logger.d(HandleOutgoingRequestLog(callDeviceId, it))
                }
            }
            ?.let { json ->
                OutgoingMessagesManager.execute(callDeviceId, json, responseHandler)
            }
            ?: run {
                // A null JSON skips the send and completes the callback with null.
                cb(null)
            }
    }
}
