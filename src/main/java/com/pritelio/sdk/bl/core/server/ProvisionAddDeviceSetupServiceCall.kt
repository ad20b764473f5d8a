/*
 * Sends a ProvisionAddDeviceSetupRequest whose params hold the given body as the only element,
 * with empty headers and the provider's device id. The continuation is handed to
 * ApiServiceImpl.sendRequest, so the caller stays suspended until that code resumes it.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.ProvisionAddDeviceSetupRequest
import com.pritelio.sdk.bl.core.server.models.ProvisionAddDeviceSetupRequestBody
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import kotlinx.coroutines.suspendCancellableCoroutine

internal class ProvisionAddDeviceSetupServiceCall(
    private val provider: HeaderProvider,
    private val body: ProvisionAddDeviceSetupRequestBody,
    private val service: ApiServiceImpl,
) : ServiceCall<SuccessResponse> {

    override suspend fun execute(): Response<SuccessResponse> = suspendCancellableCoroutine { cont ->
        val callDeviceId = provider.deviceId()
        // No interceptor pass or response parsing happens here; both are left to sendRequest.
        service.sendRequest(
            request = ProvisionAddDeviceSetupRequest(
                headers = hashMapOf(),
                params = arrayListOf(body)
            ),
            deviceId = callDeviceId,
            continuation = cont,
        )
    }
}
