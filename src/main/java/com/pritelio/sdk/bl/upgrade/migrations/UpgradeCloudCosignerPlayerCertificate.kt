/*
 * Checks whether the stored cloud cosigner player has a certificate key that can verify and, if
 * not, fetches that certificate in the background. shouldUpgrade decides this from the device's
 * storage. performUpgrade runs the fetch on the IO dispatcher and reports through finishUpgrade,
 * which logs the result and passes the success flag to the callback.
 */
package com.pritelio.sdk.bl.upgrade.migrations

import android.content.Context
import com.pritelio.sdk.bl.core.mpc.CertificateRepo
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.upgrade.UpgradeStep
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own CoroutineScope, whose context is only Dispatchers.IO, so the launch in
 * performUpgrade runs on the IO pool.
 */
class UpgradeCloudCosignerPlayerCertificate : UpgradeStep, CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO
    override val name = "UpgradeCloudCosignerPlayerCertificate"

    override fun shouldBeSync(context: Context, previousVersion: Long, toNewVersion: Long): Boolean {
        return false
    }

    /**
     * Returns false when deviceId is null or empty. Returns true when no cloud cosigner player id
     * is stored. Otherwise it returns true only if that id's stored certificate key cannot verify.
     */
    override fun shouldUpgrade(context: Context, previousVersion: Long, toNewVersion: Long, deviceId: String?): Boolean {
        if (deviceId.isNullOrEmpty()) {
            Logger.i("$name - Failed to check shouldUpgrade, missing deviceId")
            return false
        }

        val storageManager = StorageManager[context, deviceId]

        val cloudCosignerPlayerId = storageManager.cloudCosignerPlayerId.value()
        // With no stored id there is no key to inspect, so the upgrade is requested directly.
        if (cloudCosignerPlayerId.isEmpty()) {
            Logger.i("$deviceId - cloudCosignerPlayerId is empty, we should download the cloud cosigner player certificate")
            return true
        }

        val hasCloudCosignerPlayerCertificate = storageManager.getPlayerCertificateKey(cloudCosignerPlayerId).canVerify()

        Logger.i("$deviceId - hasCloudCosignerPlayerCertificate: $hasCloudCosignerPlayerCertificate for $cloudCosignerPlayerId")

        // Example: a stored id whose key canVerify() returns true gives false here, so the step is
        // skipped.
        return !hasCloudCosignerPlayerCertificate
    }

    override fun performUpgrade(
        context: Context,
        previousVersion: Long,
        toNewVersion: Long,
        deviceId: String?,
        callback: (Boolean) -> Unit
    ) {
        // Work is launched only for a non-null deviceId. From there finishUpgrade is called once,
        // whether the fetch returned a certificate, returned null or threw.
        deviceId?.let { id ->
            launch {
                withContext(coroutineContext) {
                    var isSuccess = false
                    try {
                        val certificate = CertificateRepo(context, id).getCloudCosignerPlayerCertificate()
                        // A null result counts as failure even though no exception was thrown.
                        isSuccess = certificate != null
                    } catch (t: Throwable) {
                        Logger.e(t, "$id - Failed to call get player certificate")
                    }
                    finishUpgrade(context, previousVersion, toNewVersion, isSuccess, id, callback)
                }
            }
        } ?: run {
            Logger.e("Failed to performUpgrade, missing deviceId")
        }
    }

    override fun finishUpgrade(
        context: Context,
        previousVersion: Long,
        toNewVersion: Long,
        success: Boolean,
        deviceId: String?,
        callback: (Boolean) -> Unit
    ) {
        // When reached from performUpgrade this runs on the IO dispatcher, so the callback is
        // invoked off the main thread.
        Logger.i("$deviceId - completed running upgrade migration: $name, success: $success")
        callback(success)
    }

}
