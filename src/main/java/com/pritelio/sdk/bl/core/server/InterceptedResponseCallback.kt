/*
 * Parses a locally intercepted JSON answer into an Api.Result holding a list of
 * EncryptedKeyResponse and passes it to the callback.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.EncryptedKeyResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

internal class InterceptedResponseCallback(
	private val callback: (Api.Result<ArrayList<EncryptedKeyResponse>>?) -> Unit,
	private val deviceId: String
) : (String?, String?) -> Unit {

	override fun invoke(responseBody: String?, errorMessage: String?) {
		Logger.d({ "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" })
		// Malformed JSON makes Gson throw, and runCatching logs it and yields null, so the
		// callback still runs once, with null.
		val result = runCatching {
			Api.gson.fromJson<Api.Result<ArrayList<EncryptedKeyResponse>>>(
				responseBody,
				object : TypeToken<Api.Result<ArrayList<EncryptedKeyResponse>>>() {}.type
			)
		}.onFailure { Logger.e(it, "Failed to parse message payload") }.getOrNull()
		result?.error?.let { Logger.e("Failed to send message, error:$it") }
		callback(result)
	}

}
