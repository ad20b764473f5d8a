/*
 * Callback that only logs, per device id, whether the join-wallet abortFlow succeeded; the
 * companion holds one reusable instance.
 */
package com.pritelio.sdk.bl.flow

import com.pritelio.sdk.bl.logger.Logger

internal class AbortFlowLogger : (Boolean, String) -> Unit{
    override fun invoke(success: Boolean, deviceId: String) {
        Logger.i("$deviceId - ApproveJoinWalletRequest abortFlow completed: $success")
    }
    companion object {
        val instance = AbortFlowLogger()
    }
}
