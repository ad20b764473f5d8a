/*
 * Requests certificates for every service name currently held in CertificateStore as a suspending
 * call. The request is answered by the first client interceptor that returns a non-empty body, or
 * else sent as JSON through OutgoingMessagesManager. Each path feeds its own response handler, and
 * both handlers end in ServiceCertificatesResultCallback. That callback runs the result through
 * the TimeoutInterceptor and resumes the continuation through ApiServiceImpl.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.client.extensions.isNotNullAndNotEmpty
import com.pritelio.sdk.bl.core.server.models.CertificatesResponse
import com.pritelio.sdk.bl.core.server.models.GetServicesCertificatesRequest
import com.pritelio.sdk.bl.core.server.models.Request
import com.pritelio.sdk.bl.core.server.models.ServiceNames
import com.pritelio.sdk.bl.core.storage.CertificateStore
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

internal class ServiceCertificatesServiceCall(
    private val provider: HeaderProvider,
    private val client: ApiClient,
    private val service: ApiServiceImpl,
    private val interceptor: TimeoutInterceptor
) : ServiceCall<CertificatesResponse> {

  /**
   * Suspends until the result callback resumes with one Response. A null result resolves to an
   * unsuccessful Response.
   */
  override suspend fun execute(): Response<CertificatesResponse> {
    return suspendCancellableCoroutine { continuation ->
      val from = provider.deviceId()

      // toMutableList copies CertificateStore.serviceNames at call time, so later changes to the
      // store do not alter this request; all names go into one ServiceNames entry.
      val request: Request =
          GetServicesCertificatesRequest(
              hashMapOf(),
              arrayListOf(ServiceNames(CertificateStore.serviceNames.toMutableList()))
          )

      val resultCallback = ServiceCertificatesResultCallback(service, continuation, interceptor, request.method)

      if (request.method != "upload_logs") {
        Logger.d(HandleOutgoingMessageLog(from, request))
      }

      val handler: (String?, String?) -> Unit = ServiceCertificatesResponseHandler(resultCallback, from)

      // The first interceptor that answers with a non-empty body short-circuits the request.
      var processed = false
      // The lambda parameter interceptor shadows the TimeoutInterceptor field; resultCallback
      // already captured the field before this loop.
      client.interceptors().forEach { interceptor ->
        if (processed) return@forEach

        interceptor.intercept(from, request, ResponseBodyCallback(resultCallback))?.let { intercepted ->
          if (intercepted.isNotNullAndNotEmpty()) {
            processed = true

            Logger.v(InterceptedResponseLog(request, intercepted))

            handler(intercepted, null)
          }
        }
      }

      // Returning here keeps an intercepted request from also being sent over
      // OutgoingMessagesManager; the coroutine stays suspended until resultCallback runs.
      if (processed) return@suspendCancellableCoroutine

      request.toJson(Api.gson)?.let { json ->
        if (!json.contains("upload_logs")) {
          Logger.d(HandleOutgoingRequestLog(from, json))
        }

        val altHandler: (String?, String?) -> Unit = ServiceCertificatesAltResponseHandler(resultCallback, from)
        OutgoingMessagesManager.execute(
            from,
            json,
            altHandler
        )
      } ?: resultCallback(null)
    }
  }

  /**
   * Ends every path of execute: the result, even null, goes through
   * timeoutInterceptor.handleResponse with the method name before it resumes continuation.
   */
  private inner class ServiceCertificatesResultCallback(
      private val service: ApiServiceImpl,
      private val continuation: CancellableContinuation<Response<CertificatesResponse>>,
      private val timeoutInterceptor: TimeoutInterceptor,
      private val method: String
  ) : (Api.Result<CertificatesResponse>?) -> Unit {
    /**
     * The timeout is stopped before the caller resumes; a second call (a late answer after a
     * timeout) is only logged.
     */
    override fun invoke(result: Api.Result<CertificatesResponse>?) {
      service.resume(continuation, timeoutInterceptor.handleResponse(method, result))
    }
  }

}
