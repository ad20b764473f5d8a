/*
 * Fetches the device's backed-up encrypted keys as a suspending call. execute first offers the
 * request to the client's interceptors, and sends it through OutgoingMessagesManager only if none
 * of them answers. Either way, InterceptedResponseCallback or OutgoingResponseCallback parses the
 * reply and passes it to ExecuteCallback.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.client.extensions.isNotNullAndNotEmpty
import com.pritelio.sdk.bl.core.server.models.EncryptedKeyResponse
import com.pritelio.sdk.bl.core.server.models.GetBackedUpKeysRequest
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.suspendCancellableCoroutine

internal class BackedUpKeysServiceCall(
	private val provider: HeaderProvider,
	private val client: ApiClient,
	private val service: ApiServiceImpl,
	private val interceptor: TimeoutInterceptor
) : ServiceCall<ArrayList<EncryptedKeyResponse>> {

	/**
	 * Suspends until one of the callbacks below reports a result, and the continuation is handed
	 * to ExecuteCallback.
	 */
	override suspend fun execute(): Response<ArrayList<EncryptedKeyResponse>> = suspendCancellableCoroutine { continuation ->
		val deviceId = provider.deviceId()
		val request = GetBackedUpKeysRequest(HashMap())
		val callback = ExecuteCallback(service, continuation, interceptor, request.method)
		if (request.method != "upload_logs") {
			Logger.d(HandleOutgoingMessageLog(deviceId, request))
		}
		val interceptHandler = InterceptedResponseCallback(callback, deviceId)
		// The first interceptor that answers locally short-circuits the request
		val intercepted = client.interceptors()
			.firstNotNullOfOrNull { interceptor ->
				interceptor.intercept(
					deviceId,
					request,
					ResponseBodyCallback(callback)
				)?.takeIf { it.isNotNullAndNotEmpty() }
			}
		// Only the first interceptor whose answer passes isNotNullAndNotEmpty is used, and an
		// empty answer lets the next interceptor be tried.
		if (intercepted != null) {
			Logger.v(InterceptedResponseLog(request, intercepted))
			interceptHandler(intercepted, null)
		} else {
			val message = request.toJson(Api.gson)
			if (message != null) {
				if (!message.contains("upload_logs")) {
					Logger.d(HandleOutgoingRequestLog(deviceId, message))
				}
				val sendCallback = OutgoingResponseCallback(callback, deviceId)
				OutgoingMessagesManager.execute(deviceId, message, sendCallback)
			} else {
				// Serialisation gave null, so nothing is sent and the callback receives null.
				callback(null)
			}
		}
	}

}
