/*
 * Flow step that approves a pending join-wallet request: it reads the request id from the flow
 * bundle, stores it, and asks WalletRepo to approve it, leaving the continue-or-abort decision to
 * ApproveJoinWalletResultHandler.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.adddevice.JoinWalletStatus
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.repository.signature.WalletRepo
import com.pritelio.sdk.events.PritelioError

internal class ApproveJoinWalletStep : FlowStep {
    override val name = "approveJoinWallet"

    override fun start(context: Context, storageManager: StorageManager, extraParameters: Bundle, flow: Flow) {
        // A missing key yields the empty default, so the check below treats absent and empty ids
        // alike.
        val requestId = extraParameters.getString("requestId", "")
        val deviceId = storageManager.deviceId

        if (requestId.isNullOrEmpty()) {
            Logger.e("$deviceId - $name failed. Missing request id")

            // Reports the failure before aborting, carrying the empty request id and no extra
            // details.
            EventManager.sendJoinWalletEvent(
                context,
                deviceId,
                requestId,
                null,
                null,
                JoinWalletStatus.ERROR,
                PritelioError.FailedToApproveJoinWallet
            )

            flow.abortFlow(context, storageManager, extraParameters)

            return
        }

        storageManager.addDeviceRequestId.set(requestId)

        WalletRepo(
            context,
            storageManager.deviceId,
            ApproveJoinWalletResultHandler(deviceId, this, flow, context, storageManager, extraParameters)
        ).approveJoinWallet(requestId)
    }
}
