/*
 * Sends a key backup as a suspending call: execute puts the body in as the single request
 * parameter, reads the device id at that moment and suspends until the service resumes the
 * continuation with a response.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.BackupKeyBody
import com.pritelio.sdk.bl.core.server.models.BackupKeysRequest
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import kotlinx.coroutines.suspendCancellableCoroutine

internal class BackupKeysServiceCall constructor(
  private val provider: HeaderProvider,
  private val body: BackupKeyBody,
  private val service: ApiServiceImpl,
) : ServiceCall<SuccessResponse> {
  override suspend fun execute(): Response<SuccessResponse> {
    return suspendCancellableCoroutine { continuation ->
      val deviceId = provider.deviceId()
      service.sendRequest(
        BackupKeysRequest(
          headers = hashMapOf(),
          params = arrayListOf(body),
        ),
        deviceId = deviceId,
        continuation,
      )
    }
  }
}
