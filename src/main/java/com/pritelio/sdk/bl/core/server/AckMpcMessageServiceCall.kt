/*
 * Sends an acknowledgement for one MPC message as a suspending call: execute wraps the body as the
 * single request parameter and suspends until the service resumes the continuation.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.AckMPCMessageRequest
import com.pritelio.sdk.bl.core.server.models.MPCMessageRequestBody
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import kotlinx.coroutines.suspendCancellableCoroutine

internal class AckMpcMessageServiceCall constructor(
  private val provider: HeaderProvider,
  private val body: MPCMessageRequestBody,
  private val service: ApiServiceImpl,
) : ServiceCall<SuccessResponse> {
  override suspend fun execute(): Response<SuccessResponse> {
    // The device id is read on every execute, not when the call is built.
    return suspendCancellableCoroutine { continuation ->
      val deviceId = provider.deviceId()
      service.sendRequest(
        AckMPCMessageRequest(
          headers = hashMapOf(),
          params = arrayListOf(body),
        ),
        deviceId = deviceId,
        continuation,
      )
    }
  }
}
