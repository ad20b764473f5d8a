/*
 * Starts and resumes device authentication flows. register checks the extra parameters, resets
 * earlier state for a device id it already knows, prepares that device's storage and environment,
 * then runs either the registration step list or the join-existing-wallet step list through a new
 * Auth. The resume methods run a step list on the device's existing storage without that
 * preparation. Each start replaces currentAuth, and the caller gets its result through the
 * callback handed to Auth.
 */
package com.pritelio.sdk.bl.auth

import android.content.Context
import android.os.Build
import android.os.Bundle
import com.pritelio.sdk.DeviceStatus
import com.pritelio.sdk.Status
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.environment.EnvironmentProvider
import com.pritelio.sdk.bl.core.environment.environment
import com.pritelio.sdk.bl.core.storage.RecoveryMode
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.preferences.PlayerCertificateVerifier
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.keys.Algorithm

internal class AuthRepo(val context: Context) {

    /**
     * Only the resume methods set this field; register passes its callback straight to Auth.
     */
    var callback: ((success: Boolean, deviceId: String) -> Unit)? = null
    /**
     * Holds the most recently started Auth; each register or resume call replaces it.
     */
    private var currentAuth: Auth? = null

    /**
     * LinkedHashSet keeps this insertion order and drops duplicate steps.
     */
    val registerSteps: LinkedHashSet<AuthStep> = linkedSetOf(
            Auth.getServiceCertificates,
            Auth.getBackedUpKeys,
            Auth.enterRecoveryState,
            Auth.enrollPlayer,
            Auth.requestMpcSetup)
    val addDeviceSteps: LinkedHashSet<AuthStep> = linkedSetOf(
        Auth.getServiceCertificates,
        Auth.enrollPlayer,
        Auth.requestAddDeviceSetup,
        Auth.requestMpcAddDevice)

    fun register(deviceId: String,
                 envParameter: String,
                 extraParameters: Bundle,
                 callback: (success: Boolean, deviceId: String) -> Unit) {
        Logger.i("$deviceId - start register envParameter:$envParameter")
        // getBoolean returns false when a key is absent, so a bare Bundle means a fresh,
        // non-joining registration.
        val recover = extraParameters.getBoolean("recover")
        val requestJoinExistingWallet = extraParameters.getBoolean("requestJoinExistingWallet")

        // Matching ignores case, so an envParameter that differs from envIndicator only in letter
        // case still matches. If nothing matches, env is null and the default environment is used
        // below.
        val env = EnvironmentProvider.getInstance().availableEnvironments().firstOrNull { it.envIndicator().equals(envParameter, true) }
        val defaultEnv = EnvironmentProvider.getInstance().availableEnvironments().firstOrNull { it.isDefault() }
        // From API 33 the typed getSerializable overload is used. Older versions use the
        // deprecated one with a safe cast, which yields null for a value that is not an ArrayList;
        // neither path checks the element type.
        val algorithms:java.util.ArrayList<Algorithm>? = if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            extraParameters.getSerializable("algorithms", java.util.ArrayList<Algorithm>().javaClass)
        } else {
            @Suppress("DEPRECATION")
            extraParameters.getSerializable("algorithms") as? java.util.ArrayList<Algorithm>
        }
        // A fresh register needs at least one algorithm, while recovery or joining an existing
        // wallet may omit them. This fails before anything is stored or reset.
        if (!recover && !requestJoinExistingWallet && (algorithms ==null || algorithms.isEmpty())) {
            return callback(false, deviceId)
        }

        // A reused device id is reset first. With recover, storage is kept but the CSR, enrollment
        // and backup-key markers are cleared; otherwise the id and all of its storage are wiped.
        val existingDeviceIds = MultiDeviceManager.getInstance().allDeviceIds()
        if (existingDeviceIds.contains(deviceId)) {
            resetDeviceState(recover, this, deviceId)
        }

        val storageManager = StorageManager.get(context, deviceId)
        // Status, recovery mode, device registration and the startedRegistration marker are all
        // written before any step runs.
        storageManager.status.set(Status(DeviceStatus.INITIALIZED))
        storageManager.mpcBackupRecoveryMode.set(RecoveryMode.fromSettings(recover, false))
        MultiDeviceManager.getInstance().addDeviceId(deviceId)
        storageManager.startedRegistration.set(true)

        // In recovery, algorithms are ignored even if supplied. A join request with no algorithms
        // also stores nothing here, because the add-device message supplies them later.
        if (!recover) {
            algorithms?.let {
                Logger.i("Setting algorithms: $it")
                storageManager.algorithms.set(it.toSet())
            }
        }
        // An unknown envParameter falls back to the default environment. If there is no default
        // either, no environment is set for the device.
        if (env == null) {
            if (defaultEnv != null) {
                EnvironmentProvider.getInstance().setEnvironment(storageManager.context, deviceId, defaultEnv)
                Logger.i("$deviceId - set environment to default env:${storageManager.environment().env()}")
            }
        } else {
            EnvironmentProvider.getInstance().setEnvironment(storageManager.context, deviceId, env)
            Logger.i("set environment to:${storageManager.environment().env()}")
        }


        // Recovery without requestJoinExistingWallet still runs registerSteps.
        val steps = if (requestJoinExistingWallet) {
            addDeviceSteps
        } else {
            registerSteps
        }

        currentAuth = Auth(steps, storageManager.context, storageManager, callback)
        currentAuth?.authenticate()
    }

    /**
     * Works on the device's existing storage as is, with no reset, status update or environment
     * selection.
     */
    fun resumeAddDevice(deviceId: String,  callback: (success: Boolean, deviceId: String) -> Unit){
        Logger.i("$deviceId - resumeAddDevice")
        this.callback = callback
        val storageManager = StorageManager.get(context, deviceId)
        currentAuth = Auth(addDeviceSteps, storageManager.context, storageManager, callback)
        currentAuth?.authenticate()
    }

    fun resumeRegister(deviceId: String,  callback: (success: Boolean, deviceId: String) -> Unit){
        Logger.i("$deviceId - resumeRegister")
        this.callback = callback
        val storageManager = StorageManager.get(context, deviceId)
        currentAuth = Auth(registerSteps, storageManager.context, storageManager, callback)
        currentAuth?.authenticate()
    }

    companion object {
        /**
         * With recover, only the markers for the CSR, player enrollment and downloaded backup key
         * are removed, and the AndroidKeyStore certificate cache is cleared. Other stored data
         * survives for the recovery flow.
         */
        private fun resetDeviceState(recover: Boolean, repo: AuthRepo, deviceId: String) {
            if (recover) {
                val storageManager = StorageManager.get(repo.context, deviceId)
                storageManager.csrRequest.remove()
                storageManager.isEnrolledPlayer.reset()
                storageManager.isDownloadedBackupKey.remove()
                PlayerCertificateVerifier.clearCache("AndroidKeyStore")
            } else {
                // Without recover, the device id is unregistered, its stored values are cleared,
                // and the cached StorageManager for that id is dropped.
                MultiDeviceManager.getInstance().removeDeviceId(repo.context, deviceId)
                StorageManager.get(repo.context, deviceId).clear()
                StorageManager.clear(deviceId)
            }
        }
    }
}
