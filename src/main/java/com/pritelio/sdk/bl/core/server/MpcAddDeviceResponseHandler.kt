/*
 * Turns a raw reply to an MPC add-device request into a typed result. It logs the inputs and
 * parses the body with Api.gson into Api.Result<MPCAddDeviceRequestResponse>. It logs any error
 * the result carries, then hands the result to the callback, or null when parsing throws.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.MPCAddDeviceRequestResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

internal class MpcAddDeviceResponseHandler(
    private val callback: (Api.Result<MPCAddDeviceRequestResponse>?) -> Unit,
    private val deviceId: String
) : Function2<String?, String?, Unit> {
    /**
     * errorMessage is only logged, and the value handed to the callback depends on responseBody
     * alone.
     */
    override fun invoke(responseBody: String?, errorMessage: String?) {

        Logger.d(MpcAddDeviceResponseLog(deviceId, responseBody, errorMessage))

        val result = try {
            Api.gson.fromJson<Api.Result<MPCAddDeviceRequestResponse>>(responseBody, object : TypeToken<Api.Result<MPCAddDeviceRequestResponse>>() {}.type)
        } catch (t: Throwable) {
            Logger.e(t, "Failed to parse message payload")
            null
        }
        result?.run {
            error?.run {
                Logger.e("Failed to send message, error:$this")
            }
        }
        callback.invoke(result)
    }
}
