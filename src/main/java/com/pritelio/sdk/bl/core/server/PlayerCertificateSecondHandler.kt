/*
 * A function object that handles a response body: it logs it lazily and parses it with Gson into
 * Api.Result<String>. It reports any embedded error to the log and invokes the callback with the
 * result. errorMessage appears only in the log.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

internal class PlayerCertificateSecondHandler(private val callback: (Api.Result<String>?) -> Unit, private val deviceId: String):
    (String?, String?)->Unit {
    override fun invoke(responseBody: String?, errorMessage: String?) {
        // Parses the response body and hands the result (null if unparsable) to the callback

        Logger.d(PlayerCertificateSecondLogMessage(deviceId, responseBody, errorMessage))


        // Parse failures of any kind are caught and turned into null for the callback.
        val result = try {
            Api.gson.fromJson<Api.Result<String>>(
                responseBody,
                object : TypeToken<Api.Result<String>>() {}.type
            )
        } catch (e: Throwable) {
            Logger.e(e, "Failed to parse message payload")
            null
        }

        result?.let {
            it.error?.let { error ->
                Logger.e("Failed to send message, error:$error")
            }
        }

        // Called whether parsing succeeded, failed or produced an error result.
        callback.invoke(result)

    }
}
