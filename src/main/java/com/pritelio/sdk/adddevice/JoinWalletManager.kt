/*
 * Routes join-wallet callbacks to the handler registered for a device id, or logs an error when
 * none is registered. Handlers stay in one process-wide map until clear, so setHandler must run
 * before that device's callbacks arrive.
 */
package com.pritelio.sdk.adddevice

import com.pritelio.sdk.bl.logger.Logger

internal object JoinWalletManager {
    private val handlers = HashMap<String, PritelioJoinWalletHandler>()

    fun setHandler(deviceId: String, handler: PritelioJoinWalletHandler) {
        // A second registration for the same device replaces the earlier handler.
        handlers[deviceId] = handler
    }

    fun onRequestId(deviceId: String, requestId: String) {
        handlers[deviceId]?.let { handler ->
            handler.onRequestId(requestId)
        } ?: { Logger.e("$deviceId - onRequestId failed. Missing PritelioJoinWalletHandler") }.invoke()
    }

    fun onProvisionerFound(deviceId: String) {
        handlers[deviceId]?.let { handler ->
            handler.onProvisionerFound()
        } ?: { Logger.e("$deviceId - onProvisionerFound failed. Missing PritelioJoinWalletHandler") }.invoke()
    }

    fun clear() {
        handlers.clear()
    }
}
