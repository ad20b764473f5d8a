/*
 * Parses the JSON reply to a sent backup request into an Api.Result of GetBackupResponse and hands
 * it to the callback, or hands null if parsing throws.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.GetBackupResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

internal class BackupOutgoingResponseCallback(
	private val callback: (Api.Result<GetBackupResponse>?) -> Unit,
	private val deviceId: String
) : (String?, String?) -> Unit {

	override fun invoke(responseBody: String?, errorMessage: String?) {
		Logger.d({ "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" })
		// The anonymous TypeToken keeps the generic type that erasure would drop, so Gson can
		// build the nested GetBackupResponse.
		val result = runCatching {
			Api.gson.fromJson<Api.Result<GetBackupResponse>>(
				responseBody,
				object : TypeToken<Api.Result<GetBackupResponse>>() {}.type
			)
		}.onFailure { Logger.e(it, "Failed to parse message payload") }.getOrNull()
		result?.error?.let { Logger.e("Failed to send message, error:$it") }
		callback(result)
	}

}
