/*
 * Wraps the given StopMpcKeySetupBody as the only parameter of a StopMpcKeySetupRequest with empty
 * headers. It sends the request through ApiServiceImpl and suspends until the continuation is
 * resumed with a Response<SuccessResponse>.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.StopMpcKeySetupBody
import com.pritelio.sdk.bl.core.server.models.StopMpcKeySetupRequest
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import kotlinx.coroutines.suspendCancellableCoroutine

internal class StopMpcKeySetupCall(
    private val provider: HeaderProvider,
    private val body: StopMpcKeySetupBody,
    private val apiService: ApiServiceImpl,
) : ServiceCall<SuccessResponse> {
    override suspend fun execute(): Response<SuccessResponse> {
        // The device id is read from the provider each time execute runs, not when the call is
        // built.
        return suspendCancellableCoroutine { continuation ->
            apiService.sendRequest(
                request =
                    StopMpcKeySetupRequest(
                        headers = hashMapOf(),
                        params = arrayListOf(body),
                    ),
                deviceId = provider.deviceId(),
                continuation = continuation,
            )
        }
    }
}
