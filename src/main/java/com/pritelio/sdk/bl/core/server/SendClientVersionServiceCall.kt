/*
 * Sends the client-version body as the single param of a SendClientVersionRequest with empty
 * headers. The provider's device id is read at call time. The continuation goes straight to
 * ApiServiceImpl.sendRequest, so execute returns only when sendRequest resumes it.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.ClientVersionBody
import com.pritelio.sdk.bl.core.server.models.SendClientVersionRequest
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import kotlinx.coroutines.suspendCancellableCoroutine

internal class SendClientVersionServiceCall(
    private val provider: HeaderProvider,
    private val body: ClientVersionBody,
    private val service: ApiServiceImpl,
) : ServiceCall<SuccessResponse> {

    override suspend fun execute(): Response<SuccessResponse> = suspendCancellableCoroutine { cont ->
        val callDeviceId = provider.deviceId()
        service.sendRequest(
            request = SendClientVersionRequest(
                headers = hashMapOf(),
                params = arrayListOf(body)
            ),
            deviceId = callDeviceId,
            continuation = cont,
        )
    }
}
