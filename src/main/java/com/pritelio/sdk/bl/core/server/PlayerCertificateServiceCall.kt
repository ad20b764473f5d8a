/*
 * Fetches the certificate for one player as a suspending call. execute builds a
 * GetPlayerCertificateRequest for playerId. The reply comes either from the first client
 * interceptor that returns a non-empty body, or from sending the serialized request through
 * OutgoingMessagesManager. Both paths end in PlayerCertificateResultCallback, which passes the
 * result through the TimeoutInterceptor and then to ApiServiceImpl.resume with the continuation.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.client.extensions.isNotNullAndNotEmpty
import com.pritelio.sdk.bl.core.server.models.GetPlayerCertificateRequest
import com.pritelio.sdk.bl.core.server.models.Request
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

internal class PlayerCertificateServiceCall(
        private val provider: HeaderProvider,
        private val playerId: String,
        private val client: ApiClient,
        private val service: ApiServiceImpl,
        private val interceptor: TimeoutInterceptor
) : ServiceCall<String> {
    /**
     * Suspends until the result callback resumes the continuation with one Response. A null result
     * becomes an unsuccessful Response.
     */
    override suspend fun execute(): Response<String> {
        // The block runs immediately, and returning from it does not resume the coroutine; only
        // resultCallback does that.
        return suspendCancellableCoroutine { continuation ->
            val from = provider.deviceId()
            val request: Request = GetPlayerCertificateRequest(
                    hashMapOf(), arrayListOf(playerId)
            )

            val resultCallback: (Api.Result<String>?) -> Unit =
                    PlayerCertificateResultCallback(service, continuation, interceptor, request.method)
            if (request.method != "upload_logs") {
                Logger.d(HandleOutgoingMessageLog(from, request))
            }
            val handler: (String?, String?) -> Unit =
                    PlayerCertificateFirstHandler(resultCallback, from)

            // The first interceptor that answers with a non-empty body short-circuits the request.
            var processed = false
            // Inside this loop, interceptor is the client's interceptor and shadows the
            // TimeoutInterceptor field; resultCallback was built before the loop, so it holds the
            // field.
            client.interceptors().forEach { interceptor ->
                if (processed) {
                    // This skips only the current element, so once processed is true the remaining
                    // interceptors are still visited but never called.
                    return@forEach
                }

                interceptor.intercept(from, request, ResponseBodyCallback(resultCallback))
                        ?.let { intercepted ->
                            if (intercepted.isNotNullAndNotEmpty()) {
                                processed = true

                                Logger.v(
                                        InterceptedResponseLog(
                                                request,
                                                intercepted
                                        )
                                )

                                handler(intercepted, null)
                            }
                        }
            }

            // Ending here means a request already answered by an interceptor is not also sent
            // through OutgoingMessagesManager.
            if (processed) {
                return@suspendCancellableCoroutine
            }

            // If the request cannot be serialized, the callback gets null and the call ends with
            // an unsuccessful Response.
            request.toJson(Api.gson)?.let { json ->
                if (!json.contains("upload_logs")) {
                    Logger.d(HandleOutgoingRequestLog(from, json))
                }

                val altHandler: (String?, String?) -> Unit =
                        PlayerCertificateSecondHandler(resultCallback, from)
                OutgoingMessagesManager.execute(from, json, altHandler)
            } ?: resultCallback(null)
        }
    }

    /**
     * Finishes the call: the result, possibly null, goes through timeoutInterceptor.handleResponse
     * with the request method, and the value returned is what resumes continuation.
     */
    private inner class PlayerCertificateResultCallback(
            private val service: ApiServiceImpl,
            private val continuation: CancellableContinuation<Response<String>>,
            private val timeoutInterceptor: TimeoutInterceptor,
            private val method: String
    ) : (Api.Result<String>?) -> Unit {
        /**
         * The timeout is stopped before the caller resumes; a second call (a late answer after a
         * timeout) is only logged.
         */
        override fun invoke(result: Api.Result<String>?) {
            service.resume(continuation, timeoutInterceptor.handleResponse(method, result))
        }
    }

}
