/*
 * Decides whether service certificates must be fetched again after a version change and, if so,
 * downloads them again for one device or for every stored device. shouldUpgrade clears the shared
 * updatedCertificates flag when the version goes up. It then asks for a run unless certificates
 * exist and that flag holds true. performUpgrade downloads per storage in parallel on the IO
 * dispatcher, waits for all of them, then passes one combined result to finishUpgrade, which
 * writes it back into the flag and reports it through the callback.
 */
package com.pritelio.sdk.bl.upgrade.migrations

import android.content.Context
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.environment.environment
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.redownloadCertificates
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.upgrade.UpgradeStep
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class UpgradeMigrationRedownloadCertificates : UpgradeStep, CoroutineScope {
    override val name = "UpgradeMigrationRedownloadCertificates"
    override fun shouldUpgrade(context: Context, previousVersion: Long, toNewVersion: Long, deviceId: String?): Boolean {
        val multiDeviceManager = MultiDeviceManager.instance
        val hasCertificates = multiDeviceManager.hasDownloadedServiceCertificates(context, deviceId)

        // Only a strict increase resets the flag; an equal or lower version keeps whatever the
        // last run stored.
        if (previousVersion < toNewVersion) {
            Logger.i("$deviceId - performing version upgrade, redownload certificates")
            multiDeviceManager.updatedCertificates.set(false)
        }

        // Example: with certificates present and the flag true this gives false; after an upgrade
        // from 5 to 6 the flag is false, so it gives true even though certificates exist.
        val shouldRedownload = !(hasCertificates && multiDeviceManager.updatedCertificates.valueOrDefault())
        Logger.i("$deviceId - should redownload certificates: $shouldRedownload, " +
                "we have certificates: $hasCertificates ,due to expiration: ${multiDeviceManager.updatedCertificates.isExpired()}")
        return shouldRedownload
    }

    override fun performUpgrade(context: Context, previousVersion: Long, toNewVersion: Long, deviceId: String?, callback: (success: Boolean) -> Unit) {
        // A null or empty deviceId selects every known storage; otherwise only that device's
        // storage is used.
        val storageManagers = if(deviceId.isNullOrEmpty()) StorageManager.getAll() else listOf(StorageManager.get(context, deviceId))
        if(storageManagers.isNotEmpty()){
            launch {
                withContext(coroutineContext) {
                    var successUpdatingCertificates = true
                    // One child job per storage lets the downloads run concurrently, and each
                    // storage records its own result in isDownloadedServiceCertificates.
                    val runningJobs = storageManagers.map {
                        launch {
                            val downloadedCertificates = Api.redownloadCertificates(it)
                            Logger.i("$deviceId - Re-downloaded certificates for: ${it.environment().env()}, successUpdatingCertificates:$successUpdatingCertificates, downloadSuccess:$downloadedCertificates")
                            it.isDownloadedServiceCertificates.set(downloadedCertificates)
                            // Only ever set to false, so parallel downloads cannot lose a failure.
                            if (!downloadedCertificates) successUpdatingCertificates = false
                        }
                    }
                    // Joining every child first keeps finishUpgrade from reporting before the last
                    // download has set its result.
                    runningJobs.forEach { it.join() }
                    finishUpgrade(context, previousVersion, toNewVersion, successUpdatingCertificates, deviceId, callback)
                }
            }
        } else {
            // No storage holds certificates yet, so there is nothing to download.
            finishUpgrade(context, previousVersion, toNewVersion, true, deviceId, callback)
        }
    }

    override fun finishUpgrade(
        context: Context,
        previousVersion: Long,
        toNewVersion: Long,
        success: Boolean,
        deviceId: String?,
        callback: (success: Boolean) -> Unit
    ) {
        // Storing the combined result here means a failed run leaves the flag false, so the next
        // shouldUpgrade returns true again.
        MultiDeviceManager.instance.updatedCertificates.set(success)
        Logger.i("$deviceId - completed running upgrade migration: $name, success: $success")
        // On the download path this runs on an IO thread; on the empty-storage path it runs on the
        // caller's thread.
        callback(success)
    }

    override fun shouldBeSync(context: Context, previousVersion: Long, toNewVersion: Long): Boolean {
        return false
    }

    /**
     * The context holds no Job, so each launch from this scope starts a root coroutine on the IO
     * dispatcher that this class never cancels.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO
}
