/*
 * Runs SDK migration steps, choosing one of three step lists by migration type. Each step says
 * whether it must run synchronously. Those steps run on the caller's thread, and the rest run one
 * after another in a single coroutine on the IO dispatcher. After the background steps finish, an
 * UPGRADE run stores the new version code. A counter shared by both paths only feeds the
 * completion log.
 */
package com.pritelio.sdk.bl.upgrade

import android.content.Context
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.upgrade.migrations.UpgradeCloudCosignerPlayerCertificate
import com.pritelio.sdk.bl.upgrade.migrations.UpgradeMigrationRedownloadCertificates
import com.pritelio.sdk.bl.upgrade.migrations.UpgradeMigrationSendClientVersion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class UpgradeRepo(private val context: Context) : CoroutineScope {

    enum class MigrationType {
        PRE_INIT, RUNTIME, UPGRADE
    }

    /**
     * UPGRADE runs these in list order, with the sync ones first; RUNTIME holds its own separate
     * instance of the certificate step.
     */
    private val upgradeSteps = arrayListOf<UpgradeStep>(
        UpgradeMigrationRedownloadCertificates(),
        UpgradeMigrationSendClientVersion(),
        UpgradeCloudCosignerPlayerCertificate()
    )
    private val runtimeSteps = arrayListOf<UpgradeStep>(
        UpgradeMigrationRedownloadCertificates()
    )
    /**
     * Empty, so a PRE_INIT call performs no step and stores no version.
     */
    private val preInitSteps = arrayListOf<UpgradeStep>()

    /**
     * Never reset, so it counts performed steps across every call on this instance.
     */
    private var migratedCount = 0

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO
    /**
     * Set during construction, before any launch can read coroutineContext.
     */
    private val job = Job()

    fun checkUpgradeNeeded(
        previousSDKVersion: Long,
        newVersionCode: Long,
        deviceId: String? = null,
        migrationType: MigrationType = MigrationType.UPGRADE,
    ): Boolean {
        // A throw from a sync step or from the filter lands here, which skips the remaining sync
        // steps, the background launch and the version save.
        runCatching {
            val steps = when (migrationType) {
                MigrationType.PRE_INIT -> preInitSteps
                MigrationType.RUNTIME -> runtimeSteps
                MigrationType.UPGRADE -> upgradeSteps
            }
            // Synchronous steps run now, the rest run in the background
            val syncMigrations = steps.filter {
                it.shouldBeSync(context, previousSDKVersion, newVersionCode)
            }
            // Example: if only the first of the three UPGRADE steps is sync, the other two go to
            // the background coroutine.
            val asyncMigrations = steps.filter { it !in syncMigrations }
            syncMigrations.forEach { upgrade ->
                if (upgrade.shouldUpgrade(
                        context,
                        previousSDKVersion,
                        newVersionCode,
                        deviceId
                    )
                ) {
                    Logger.i("Need to perform $migrationType ${upgrade.name}")
                    upgrade.performUpgrade(context, previousSDKVersion, newVersionCode, deviceId)
                    migratedCount++
                } else {
                    Logger.i("No need to perform $migrationType migration:${upgrade.name}")
                }
            }
            // Returns without waiting, so the caller goes on while the background steps run.
            launch {
                asyncMigrations.forEach { upgrade ->
                    runCatching {
                        if (upgrade.shouldUpgrade(
                                context,
                                previousSDKVersion,
                                newVersionCode,
                                deviceId
                            )
                        ) {
                            Logger.i("Need to perform $migrationType ${upgrade.name}")
                            upgrade.performUpgrade(
                                context,
                                previousSDKVersion,
                                newVersionCode,
                                deviceId
                            )
                            migratedCount++
                        } else {
                            Logger.i("No need to perform $migrationType migration:${upgrade.name}")
                        }
                    }.onFailure {
                        Logger.e("Failed to run ${upgrade.name}", it)
                    }
                }
                // Saved even when some background steps failed, because their errors are only
                // logged.
                if (migrationType == MigrationType.UPGRADE) {
                    saveVersionCode(newVersionCode)
                }
            }
        }.onFailure {
            Logger.e("Failed to check upgrade needed", it)
        }
        return true
    }

    private fun saveVersionCode(newVersionCode: Long) {
        MultiDeviceManager.getInstance().getSdkVersionCode().set(newVersionCode)
        // Only gates the log; the version code is set either way.
        if (migratedCount > 0) {
            Logger.i("Upgrade completed, performed:$migratedCount migrations, setting new version code to:$newVersionCode")
        }
    }
}
