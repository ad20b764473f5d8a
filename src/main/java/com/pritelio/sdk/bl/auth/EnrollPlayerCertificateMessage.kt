/*
 * Builds, on demand, a log line for the player enrollment certificate check from the stored device
 * id, the player id and the environment.
 */
package com.pritelio.sdk.bl.auth

import com.pritelio.sdk.bl.core.environment.Environment
import com.pritelio.sdk.bl.core.storage.StorageManager

internal class EnrollPlayerCertificateMessage(
    private val storageManager: StorageManager,
    private val playerId: String,
    private val environment: Environment
) : () -> String {
    override fun invoke(): String {
        // The text is built on each invoke, so it uses the device id that storage holds at that
        // moment.
        return "${storageManager.deviceId} - enrollPlayer - verifying the certificate for $playerId, isMobile:true with environment: $environment"
    }
}
