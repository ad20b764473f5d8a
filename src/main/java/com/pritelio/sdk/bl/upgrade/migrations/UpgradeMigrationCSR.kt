/*
 * Creates and stores a certificate signing request for the device's player when none is saved yet.
 * shouldUpgrade checks whether the storage manager already holds a CSR. performUpgrade builds one
 * on the IO dispatcher from the player id and the device's key importer, then saves it. It reports
 * through finishUpgrade, which logs the result and forwards the success flag to the callback.
 */
package com.pritelio.sdk.bl.upgrade.migrations

import android.content.Context
import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.DeviceModel
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.upgrade.UpgradeStep
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own CoroutineScope, whose context is only Dispatchers.IO, so performUpgrade's work
 * runs on the IO pool.
 */
class UpgradeMigrationCSR : UpgradeStep, CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO
    override val name: String
        get() = "UpgradeMigrationCSR"

    override fun shouldBeSync(context: Context, previousVersion: Long, toNewVersion: Long): Boolean {
        return false
    }

    override fun shouldUpgrade(
        context: Context,
        previousVersion: Long,
        toNewVersion: Long,
        deviceId: String?
    ): Boolean {
        // A null or empty deviceId cannot address device storage, so the step declines to run.
        if (deviceId.isNullOrEmpty()) {
            Logger.i("$name - Failed to check shouldUpgrade, missing deviceId")
            return false
        }
        val storageManager = StorageManager[context, deviceId]
        // Only the presence of the stored key is checked, not the stored value.
        val csrExists = storageManager.csrRequest.containsKey()
        // The player id is used here only for the log line.
        val playerId = DeviceModel.getPlayerId(deviceId)
        Logger.i("$deviceId - csrExists: $csrExists for $playerId")
        // Example: with no CSR key stored, containsKey() is false, so this returns true and the
        // step runs.
        return !csrExists
    }

    override fun performUpgrade(
        context: Context,
        previousVersion: Long,
        toNewVersion: Long,
        deviceId: String?,
        callback: (Boolean) -> Unit
    ) {
        deviceId?.let { id ->
            launch {
                withContext(coroutineContext) {
                    var isSuccess = false
                    try {
                        val storageManager = StorageManager[context, id]
                        val playerId = DeviceModel.getPlayerId(id)
                        // The key importer is built from the storage manager's deviceId as a char
                        // array. The player id is derived from the id argument.
                        val csr = MPCWrapper.createCSRRequest(playerId, storageManager.getKeyImporter(storageManager.deviceId.toCharArray()))
                        Logger.i("$id - successfully created new CSR for player $playerId")
                        // The CSR is saved before isSuccess is set, so success is reported only
                        // when both creating and saving finish without throwing.
                        storageManager.csrRequest.set(csr)
                        isSuccess = true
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
