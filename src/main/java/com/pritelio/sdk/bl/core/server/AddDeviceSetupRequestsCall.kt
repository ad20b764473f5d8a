package com.pritelio.sdk.bl.core.server

import com.pritelio.client.extensions.isNotNullAndNotEmpty
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupRequests
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupRequestsBody
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Service call that sends an add-device setup requests message and returns the resulting setup messages.
 *
 * The interceptors of the client get the first chance to answer the request; if none of them
 * returns a response body, the request is sent through [OutgoingMessagesManager].
 *
 * @param provider Supplies the device ID.
 * @param body The add-device setup request body.
 * @param client The API client whose interceptors are consulted.
 * @param requestSender Passed to the response callback that completes the call.
 * @param timeoutInterceptor Passed to the response callback.
 */
internal class AddDeviceSetupRequestsCall(private val provider: HeaderProvider,
                                 private val body: AddDeviceSetupRequestsBody,
                                 private val client: ApiClient,
                                 private val requestSender: ApiServiceImpl,
                                 private val timeoutInterceptor: TimeoutInterceptor) : ServiceCall<ArrayList<AddDeviceSetupMessage>> {

    override suspend fun execute(): Response<ArrayList<AddDeviceSetupMessage>> {
        return suspendCancellableCoroutine { continuation ->
            val deviceId = provider.deviceId()
            val request = AddDeviceSetupRequests(headers = hashMapOf(), params = arrayListOf(body))

            var responseCallback = ExecuteCallback(requestSender, continuation, timeoutInterceptor, request.method)

            // Requests whose method is "upload_logs" skip the outgoing-message log.
            if (request.method != "upload_logs") {
                Logger.d(HandleOutgoingMessageLog(deviceId, request))
            }
            // Shared by the interceptor path and the network path. errorMessage is only logged;
            // the result passed on comes from responseBody alone.
            val handleOutgoingMessage: (responseBody: String?, errorMessage: String?) -> Unit = top@{ responseBody, errorMessage ->
                Logger.d({ "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" })
                val typeToken = object : TypeToken<Api.Result<ArrayList<AddDeviceSetupMessage>>>() {}
                val result: Api.Result<ArrayList<AddDeviceSetupMessage>>? = try {
                    // Gson returns null for a null body. A parse exception is also turned into
                    // null, so the callback gets null in both cases.
                    Api.gson.fromJson(responseBody, typeToken.type)
                } catch (throwable: Throwable) {
                    Logger.e(throwable, "Failed to parse message payload")
                    null
                }
                // A returned error is only logged; the whole result, error included, still goes to
                // the callback.
                result?.error?.let { error ->
                    Logger.e("Failed to send message, error:$error")
                }

                responseCallback(result)
            }


            var responseBody: String?
            var messageSent = false
            // Interceptors are asked in order. A null or empty body means that interceptor
            // declined; the first non-empty body is used and the rest are skipped.
            for (interceptor in client.interceptors()) {
                responseBody = interceptor.intercept(
                    deviceId,
                    request,
                    ResponseBodyCallback(responseCallback)
                )
                if (responseBody.isNotNullAndNotEmpty()) {
                    Logger.v(InterceptedResponseLog(request = request, responseBody = responseBody))
                    handleOutgoingMessage(responseBody, null)
                    messageSent = true
                    break
                }
            }
            if (!messageSent) {
                val body = request.toJson(Api.gson)
                if (body != null) {
                    // This checks the whole serialized body for the substring, not just the
                    // method.
                    if (!body.contains("upload_logs")) {
                        Logger.d(HandleOutgoingRequestLog(deviceId = deviceId, body))
                    }
                    OutgoingMessagesManager.execute(request = body, deviceId = deviceId, callback = handleOutgoingMessage)
                }
                else {
                    // When serialization yields null, nothing is sent and the callback completes
                    // with null.
                    responseCallback(null)
                }
            }
        }
    }
}
