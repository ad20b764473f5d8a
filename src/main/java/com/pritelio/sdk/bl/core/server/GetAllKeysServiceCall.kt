/*
 * Fetches all keys for the device as a suspending call, along the same route as the backed-up keys
 * call. Interceptors are asked first, and the serialised request is sent through
 * OutgoingMessagesManager only when none of them answers. Local answers go to
 * AllKeysMessageHandler and sent ones to AllKeysOutgoingHandler, and both wrap the same
 * ExecuteCallback.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.client.extensions.isNotNullAndNotEmpty
import com.pritelio.sdk.bl.core.server.models.GetAllKeysRequest
import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.suspendCancellableCoroutine

internal class GetAllKeysServiceCall(
	private val provider: HeaderProvider,
	private val client: ApiClient,
	private val service: ApiServiceImpl,
	private val interceptor: TimeoutInterceptor
) : ServiceCall<ArrayList<GetAllKeysResponse>> {

	override suspend fun execute(): Response<ArrayList<GetAllKeysResponse>> = suspendCancellableCoroutine { continuation ->
		val deviceId = provider.deviceId()
		val request = GetAllKeysRequest(HashMap())
		// One ExecuteCallback, built around the continuation, is shared by the intercept, send and
		// null paths.
		val callback = ExecuteCallback(service, continuation, interceptor, request.method)
		if (request.method != "upload_logs") {
			Logger.d(HandleOutgoingMessageLog(deviceId, request))
		}
		val interceptHandler = AllKeysMessageHandler(callback, deviceId)
		// The first interceptor that answers locally short-circuits the request
		val intercepted = client.interceptors()
			.firstNotNullOfOrNull { interceptor ->
				interceptor.intercept(
					deviceId,
					request,
					ResponseBodyCallback(callback)
				)?.takeIf { it.isNotNullAndNotEmpty() }
			}
		// firstNotNullOfOrNull stops at the first accepted answer, so later interceptors are not
		// asked, and an answer that fails isNotNullAndNotEmpty is skipped.
		if (intercepted != null) {
			Logger.v(InterceptedResponseLog(request, intercepted))
			interceptHandler(intercepted, null)
		} else {
			val message = request.toJson(Api.gson)
			if (message != null) {
				if (!message.contains("upload_logs")) {
					Logger.d(HandleOutgoingRequestLog(deviceId, message))
				}
				val sendCallback = AllKeysOutgoingHandler(callback, deviceId)
				OutgoingMessagesManager.execute(deviceId, message, sendCallback)
			} else {
				callback(null)
			}
		}
	}
}
