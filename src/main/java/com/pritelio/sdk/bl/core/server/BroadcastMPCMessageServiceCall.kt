/*
 * Sends one MPC broadcast message and suspends until a reply is handled. execute builds a request
 * and offers it to each interceptor from the ApiClient. If none answers, it serializes the request
 * and passes the JSON to OutgoingMessagesManager. Either way, the reply body is parsed into
 * Api.Result and handed to an ExecuteCallback built around the coroutine continuation. enqueue
 * runs the call off the caller's thread through BroadcastMpcEnqueueRun on the IO dispatcher.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.client.extensions.isNotNullAndNotEmpty
import com.pritelio.sdk.bl.core.mpc.MPCBroadcastMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageRequest
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal class BroadcastMPCMessageServiceCall(
    private val headerProvider: HeaderProvider,
    private val mpcMessage: MPCBroadcastMessage,
    private val apiClient: ApiClient,
    private val ownerApi: ApiServiceImpl,
    private val timeoutInterceptor: TimeoutInterceptor
) : ServiceCall<BroadcastMPCMessageResponse> {

    override suspend fun execute(): Response<BroadcastMPCMessageResponse> = suspendCancellableCoroutine { cont ->
        val deviceID = headerProvider.deviceId()
        // The header map starts empty, and the body list holds exactly this one message.
        val request = BroadcastMPCMessageRequest(HashMap<String, String>(), arrayListOf(mpcMessage))
        // Every outcome below (intercepted, sent or unserializable) ends in this one callback,
        // which was given the continuation.
        val callback = ExecuteCallback(ownerApi, cont, timeoutInterceptor, request.method)
        if (request.method != "upload_logs") {
            Logger.d(HandleOutgoingMessageLog(deviceID, request))
        }

        val handleOutputMessage = { responseBody: String?, errorMessage: String? ->
            Logger.d { "$deviceID - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" }
            val result: Api.Result<BroadcastMPCMessageResponse>? = try {
                // A body that fails to parse is logged and becomes a null result rather than an
                // exception, so the callback still runs. errorMessage is only logged and never
                // passed on.
                Api.gson.fromJson<Api.Result<BroadcastMPCMessageResponse>>(responseBody, object : TypeToken<Api.Result<BroadcastMPCMessageResponse>>() {}.type)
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
            // A null or empty string means this interceptor declined, and the loop tries the next
            // one. The return skips the network send entirely.
            if (intercepted.isNotNullAndNotEmpty()) {
                Logger.v(InterceptedResponseLog(request, intercepted))
                handleOutputMessage.invoke(intercepted, null)
                return@suspendCancellableCoroutine
            }
        }

        val json = request.toJson(Api.gson)
        if (json != null) {
            if (!json.contains("upload_logs")) {
                Logger.d(HandleOutgoingRequestLog(deviceID, json))
            }
            // The reply lambda repeats the steps of handleOutputMessage: it parses into
            // Api.Result, logs any error and passes the result, possibly null, to callback.
            OutgoingMessagesManager.execute(deviceID, json) { responseBody, errorMessage ->
                Logger.d { "$deviceID - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" }
                val result: Api.Result<BroadcastMPCMessageResponse>? = try {
                    Api.gson.fromJson<Api.Result<BroadcastMPCMessageResponse>>(responseBody, object : TypeToken<Api.Result<BroadcastMPCMessageResponse>>() {}.type)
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
            // Null JSON means nothing is sent, and the callback is invoked with a null result
            // instead.
            callback.invoke(null)
        }
    }

    override fun enqueue(callback: Callback<BroadcastMPCMessageResponse>) {
        // Api serves as the coroutine scope here. The work moves to Dispatchers.IO, and
        // BroadcastMpcEnqueueRun receives this call and the caller's callback.
        Api.launch {
            withContext(Dispatchers.IO) {
                BroadcastMpcEnqueueRun(this@BroadcastMPCMessageServiceCall, callback).run()
            }
        }
    }

}
