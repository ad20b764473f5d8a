/*
 * Packs the backup key body as the only param of a SendMPCPublicKeysRequest with empty headers,
 * addressed by the provider's current device id. The continuation passes straight to
 * ApiServiceImpl.sendRequest, which alone decides when this call resumes.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.BackupKeyBody
import com.pritelio.sdk.bl.core.server.models.SendMPCPublicKeysRequest
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import kotlinx.coroutines.suspendCancellableCoroutine

internal class SendMpcPublicKeysServiceCall(
    private val provider: HeaderProvider,
    private val body: BackupKeyBody,
    private val service: ApiServiceImpl,
) : ServiceCall<SuccessResponse> {

    override suspend fun execute(): Response<SuccessResponse> = suspendCancellableCoroutine { cont ->
        val callDeviceId = provider.deviceId()
        service.sendRequest(
            request = SendMPCPublicKeysRequest(
                headers = hashMapOf(),
                params = arrayListOf(body)
            ),
            deviceId = callDeviceId,
            continuation = cont,
        )
    }
}
