package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.logger.Logger

class MpcAddDeviceSendHandler(
    private val callback: (Api.Result?) -> Unit,
    private val deviceId: String
) : Function2<String?, String?, Unit> {
    /**
     * This matches MpcAddDeviceResponseHandler but parses with MpcAddDeviceSendResultTypeToken,
     * and it hands null to the callback on any parse failure.
     */
    override fun invoke(responseBody: String?, errorMessage: String?) {

        Logger.d(MpcAddDeviceSendLog(deviceId, responseBody, errorMessage))

        val result = try {
            Api.gson.fromJson<Api.Result>(responseBody, MpcAddDeviceSendResultTypeToken().type)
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
