/*
 * Sends a StopMpcDeviceSetupRequest with empty headers through ApiServiceImpl for the provider's
 * device id. It suspends until sendRequest resumes the continuation with a
 * Response<SuccessResponse>.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.StopMpcDeviceSetupRequest
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import kotlinx.coroutines.suspendCancellableCoroutine

internal class StopMpcDeviceSetupCall(
    private val provider: HeaderProvider,
    private val apiService: ApiServiceImpl,
) : ServiceCall<SuccessResponse> {
    override suspend fun execute(): Response<SuccessResponse> {
        // Only headers are passed to the request here, so the call needs no body argument.
        return suspendCancellableCoroutine { continuation ->
            apiService.sendRequest(
                request =
                    StopMpcDeviceSetupRequest(
                        headers = hashMapOf(),
                    ),
                deviceId = provider.deviceId(),
                continuation = continuation,
            )
        }
    }
}
