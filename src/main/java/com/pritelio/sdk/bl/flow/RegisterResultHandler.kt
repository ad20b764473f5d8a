/*
 * Handles the outcome of a registration call. Success continues the flow; failure sends
 * key-requested ERROR events for the stored algorithms with a reason based on enrollment state,
 * then aborts the flow.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.KeyStatus

internal class RegisterResultHandler(
    private val storageManager: StorageManager,
    private val flow: Flow,
    private val context: Context,
    private val extraParameters: Bundle
) : (Boolean, String) -> Unit {
    override fun invoke(result: Boolean, message: String) {

        val algorithms = storageManager.algorithms.valueOrDefault()

        if (result) {
            flow.continueFlow(context, storageManager, extraParameters)
        } else {
            // An already enrolled player means the key request failed, otherwise enrollment itself
            // did; for example isEnrolledPlayer true gives FailedToRequestKey, false gives
            // FailedToEnrollPlayer.
            val failureReason = if (storageManager.isEnrolledPlayer.value()) {
                PritelioError.FailedToRequestKey
            } else {
                PritelioError.FailedToEnrollPlayer
            }
            EventManager.sendKeyRequestedEvents(context, algorithms, storageManager.deviceId, KeyStatus.ERROR, failureReason)
            flow.abortFlow(context, storageManager, extraParameters)
        }
    }
}
