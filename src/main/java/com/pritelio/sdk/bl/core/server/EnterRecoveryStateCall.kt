/*
 * Builds an EnterRecoveryState request with empty headers and passes it, with the device ID and
 * the coroutine continuation, to ApiServiceImpl.sendRequest, so execute suspends until that
 * continuation is resumed.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.EnterRecoveryState
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import kotlinx.coroutines.suspendCancellableCoroutine

internal class EnterRecoveryStateCall(private val provider: HeaderProvider, private val requestSender: ApiServiceImpl) : ServiceCall<SuccessResponse> {

    override suspend fun execute(): Response<SuccessResponse> = suspendCancellableCoroutine { continuation ->
        val deviceId = provider.deviceId()
        val request = EnterRecoveryState(headers = hashMapOf())
        // suspendCancellableCoroutine keeps execute suspended until the continuation is resumed,
        // so handing it to sendRequest is what lets this call finish.
        return@suspendCancellableCoroutine requestSender.sendRequest(
            request = request,
            deviceId = deviceId,
            continuation = continuation
        )
    }
}
