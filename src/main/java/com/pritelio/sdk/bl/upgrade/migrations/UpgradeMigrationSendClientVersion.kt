/*
 * Reports the SDK's client version to the server for a device whenever the stored last-reported
 * version is lower than the new version. shouldUpgrade compares the per-device
 * lastSentClientVersion from StorageManager with newVersion and also requires the stored
 * sentClientVersion flag. performUpgrade sends the request on an IO coroutine and hands the
 * outcome to finishUpgrade. finishUpgrade records newVersion only on success and then invokes the
 * callback. Because shouldBeSync returns false, callers learn the result only through that
 * callback.
 */
package com.pritelio.sdk.bl.upgrade.migrations

import android.content.Context
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.models.ClientVersionBody
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.upgrade.UpgradeStep
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class UpgradeMigrationSendClientVersion : UpgradeStep, CoroutineScope {
    /**
     * The context is just Dispatchers.IO with no Job, so every coroutine launched here runs on IO
     * threads and has no parent scope to cancel it.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO

    private val upgradeName: String = "UpgradeMigrationSendClientVersion"

    override val name: String get() {
        return upgradeName
    }

    override fun shouldUpgrade(
        context: Context,
        previousVersion: Long,
        newVersion: Long,
        deviceId: String?
    ): Boolean {
        if (deviceId != null) {
            val storageManager = StorageManager.get(context, deviceId)
            val lastSentClientVersion = storageManager.lastSentClientVersion.value()
            // Example: stored 5 and newVersion 6 gives true; stored 6 and newVersion 6 gives
            // false, so the same version is not reported twice.
            val sdkVersionIsOld = lastSentClientVersion < newVersion
            val sentClientVersion = storageManager.sentClientVersion.value()
            Logger.i(
                "$deviceId - lastSentClientVersion: $lastSentClientVersion, " +
                        "newVersion: $newVersion" +
                        ", sdkVersionIsOld: $sdkVersionIsOld" +
                        ", sentClientVersion: $sentClientVersion"
            )
            // Both conditions must hold; while the sentClientVersion flag is false, nothing is
            // sent, however large the version gap.
            val shouldUpgrade =
                sdkVersionIsOld && sentClientVersion
            if (shouldUpgrade) {
                Logger.i("$deviceId - performing version upgrade, sending client version $newVersion")
            }
            return shouldUpgrade
        } else {
            Logger.e("Failed to check shouldUpgrade, missing deviceId")
        }
        // A null deviceId always yields false, so the step is skipped.
        return false
    }

    override fun performUpgrade(
        context: Context,
        previousVersion: Long,
        newVersion: Long,
        deviceId: String?,
        callback: (Boolean) -> Unit
    ) {
        // Without a deviceId this only logs, and no request is sent.
        if (deviceId == null) {
            Logger.e("Failed to performUpgrade, missing deviceId")
        } else {
            this.launch {
                withContext(this.coroutineContext) {
                    val storageManager = StorageManager.get(context, deviceId)
                    // Any thrown error leaves success false, and so does an unsuccessful response.
                    var success = false
                    try {
                        // The request is executed synchronously inside the IO coroutine, so the
                        // calling thread is not blocked.
                        success = Api.with(storageManager)
                            .sendClientVersion(ClientVersionBody())
                            .execute()
                            .isSuccessful
                    } catch (t: Throwable) {
                        Logger.e(t, "$deviceId - Failed to call sendClientVersion")
                    }
                    // Reached on both success and failure, so once launched the callback always
                    // fires.
                    finishUpgrade(
                        context = context,
                        previousVersion = previousVersion,
                        newVersion = newVersion,
                        callback = callback,
                        success = success,
                        deviceId = deviceId,
                    )
                }
            }
        }
    }

    override fun shouldBeSync(
        context: Context,
        previousVersion: Long,
        newVersion: Long
    ): Boolean {
        // False marks the step as asynchronous; completion is signalled only through the callback.
        return false
    }

    override fun finishUpgrade(
        context: Context,
        previousVersion: Long,
        newVersion: Long,
        success: Boolean,
        deviceId: String?,
        callback: (Boolean) -> Unit
    ) {
        if (deviceId != null) {
            if (success) {
                // Saving only on success leaves a failed send below newVersion, so shouldUpgrade
                // returns true again on the next run.
                StorageManager.get(context, deviceId).lastSentClientVersion.set(newVersion)
            }
            Logger.i("$deviceId - completed running upgrade migration: $name, success: $success")
        } else {
            Logger.e("Failed to finishUpgrade, missing deviceId")
        }
        // Invoked even when deviceId is null, with the unchanged success value.
        callback(success)
    }
}
