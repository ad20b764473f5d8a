/*
 * Wraps the given body as the only parameter of a StopAddDeviceSetupRequest with empty headers. It
 * then sends the request through ApiServiceImpl for the provider's device id. It suspends until
 * sendRequest resumes the continuation with a Response<SuccessResponse>.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.StopAddDeviceSetupRequest
import com.pritelio.sdk.bl.core.server.models.StopAddDeviceSetupRequestsBody
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import kotlinx.coroutines.suspendCancellableCoroutine

internal class StopAddDeviceSetupCall(
    private val provider: HeaderProvider,
    private val body: StopAddDeviceSetupRequestsBody,
    private val apiService: ApiServiceImpl,
) : ServiceCall<SuccessResponse> {
    override suspend fun execute(): Response<SuccessResponse> {
        // The coroutine can be cancelled while waiting. Resuming it is left to sendRequest, which
        // is handed the continuation.
        return suspendCancellableCoroutine { continuation ->
            apiService.sendRequest(
                request =
                    StopAddDeviceSetupRequest(
                        headers = hashMapOf(),
                        params = arrayListOf(body),
                    ),
                deviceId = provider.deviceId(),
                continuation = continuation,
            )
        }
    }
}
