/*
 * Sends the given log-upload body as a UploadLogsRequest through ApiServiceImpl for the provider's
 * device id. It suspends until sendRequest resumes the continuation with a
 * Response<SuccessResponse>.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import com.pritelio.sdk.bl.core.server.models.UploadLogsRequest
import com.pritelio.sdk.bl.core.server.models.UploadLogsRequestBody
import kotlinx.coroutines.suspendCancellableCoroutine

internal class UploadLogsCall(
    private val provider: HeaderProvider,
    private val body: UploadLogsRequestBody,
    private val apiService: ApiServiceImpl,
) : ServiceCall<SuccessResponse> {
    override suspend fun execute(): Response<SuccessResponse> {
        // The body goes in as a one-element params list, and the headers start as an empty map.
        return suspendCancellableCoroutine { continuation ->
            apiService.sendRequest(
                request =
                    UploadLogsRequest(
                        headers = hashMapOf(),
                        params = arrayListOf(body),
                    ),
                deviceId = provider.deviceId(),
                continuation = continuation,
            )
        }
    }
}
