/*
 * Runs the add-device-setup request as a suspending call. It builds an AddDeviceSetupRequest with
 * no headers and wraps the coroutine continuation in an ExecuteCallback. Then either the first
 * interceptor that returns a body answers the request, or the request is serialized and its JSON
 * is handed to OutgoingMessagesManager. On every path the outcome reaches that one wrapper, either
 * directly or through a handler built around it.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.client.extensions.isNotNullAndNotEmpty
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupRequest
import com.pritelio.sdk.bl.core.server.models.RequestAddDeviceSetupResponse
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.suspendCancellableCoroutine

@Suppress("MemberVisibilityCanBePrivate")
internal class RequestAddDeviceSetupCall(
    val provider: HeaderProvider,
    val client: ApiClient,
    val service: ApiServiceImpl,
    val timeoutInterceptor: TimeoutInterceptor
) : ServiceCall<RequestAddDeviceSetupResponse> {

    override suspend fun execute(): Response<RequestAddDeviceSetupResponse> {

        return suspendCancellableCoroutine { cont ->

            val selfDeviceId = provider.deviceId()

            val requestAddDeviceSetup = AddDeviceSetupRequest(
                headers = HashMap()
            )

            val wrapper =
                ExecuteCallback(
                    service,
                    cont,
                    timeoutInterceptor,
                    requestAddDeviceSetup.method
                )

            if (requestAddDeviceSetup.method != "upload_logs") {
                Logger.d(HandleOutgoingMessageLog(
                    selfDeviceId,
                    requestAddDeviceSetup)
                )
            }

            // Used only when an interceptor supplies the reply; the sent path gets its own
            // RequestAddDeviceSetupOutgoingHandler.
            val interceptHandler = RequestAddDeviceSetupInterceptHandler(wrapper, selfDeviceId)
            var intercepted = false
            // The first interceptor that yields a response short-circuits the request
            for (interceptor in client.interceptors()) {
                // Each interceptor also gets a ResponseBodyCallback over the same wrapper. For
                // example, with interceptors A then B, if A returns null and B returns a body,
                // then B's body is handled, the loop stops and nothing is sent to the server.
                val body = interceptor.intercept(selfDeviceId, requestAddDeviceSetup, ResponseBodyCallback(wrapper))
                if (body.isNotNullAndNotEmpty()) {
                    Logger.v(InterceptedResponseLog(requestAddDeviceSetup, body))
                    interceptHandler.invoke(body, null)
                    intercepted = true
                    break
                }
            }

            if (!intercepted) {
                val json = requestAddDeviceSetup.toJson(Api.gson)
                // A request that cannot be serialized completes with null and is never sent.
                if (json == null) {
                    wrapper.invoke(null)
                    return@suspendCancellableCoroutine
                }

                // This test is on the JSON text, so any request whose serialized form contains
                // upload_logs anywhere skips this log.
                if (!json.contains("upload_logs")) {
                    Logger.d(HandleOutgoingRequestLog(selfDeviceId, json))
                }
                OutgoingMessagesManager.execute(
                    selfDeviceId,
                    json,
                    RequestAddDeviceSetupOutgoingHandler(wrapper, selfDeviceId)
                )
            }
        }
    }
}
