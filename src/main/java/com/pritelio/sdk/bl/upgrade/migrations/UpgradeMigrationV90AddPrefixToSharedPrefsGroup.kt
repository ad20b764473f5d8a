/*
 * Copies the SDK's older shared-preference XML files to names carrying the pritelio_ncw_internal_
 * prefix, for installs upgrading from versions 1 to 90. performUpgrade runs on the calling thread.
 * It first copies DEVICE.xml and removes the old applicationVersion entry. It then reads the
 * deviceIds set from the DEVICE group, copies each device's file and re-stores that device's CSR
 * and enrolling player key through StorageManager. The old files are copied, not deleted. Each
 * helper catches its own errors and returns a Boolean, and any false makes the result passed to
 * finishUpgrade and the callback false.
 */
package com.pritelio.sdk.bl.upgrade.migrations

import android.annotation.SuppressLint
import android.content.Context
import com.pritelio.client.mpcwrapper.toPrivateKey
import com.pritelio.client.mpcwrapper.toSelfSignedCertificate
import com.pritelio.client.preferences.base.StringSetPreference
import com.pritelio.client.preferences.base.isZeroBytes
import com.pritelio.client.preferences.base.password.PasswordCryptoPreference
import com.pritelio.client.preferences.preferences.LongPreference
import com.pritelio.client.preferences.preferences.StringCryptoPreference
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.upgrade.UpgradeStep
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.RSAPrivateKeySpec
import java.security.spec.RSAPublicKeySpec

/**
 * This migration will take care of copying over all shared prefs that belong to pritelio and add the new prefix we now use.
 */
internal class UpgradeMigrationV90AddPrefixToSharedPrefsGroup : UpgradeStep {
    private val upgradeName: String = "UpgradeMigrationV90AddPrefixToSharedPrefsGroup"

    override val name: String get() {
        return upgradeName
    }

    override fun shouldBeSync(
        context: Context,
        previousVersion: Long,
        newVersion: Long
    ): Boolean {
        // Marks the step as synchronous: performUpgrade does all its file work, and calls the
        // callback, before it returns.
        return true
    }

    override fun shouldUpgrade(
        context: Context,
        previousVersion: Long,
        newVersion: Long,
        deviceId: String?
    ): Boolean {
        // Example: 90 gives true, while 0 and 91 give false.
        return previousVersion in 1..90 // previousVersion is positive but less than 91
    }

    @SuppressLint("SdCardPath")
    override fun performUpgrade(
        context: Context,
        previousVersion: Long,
        newVersion: Long,
        deviceId: String?,
        callback: (Boolean) -> Unit
    ) {
        // Starts true and is cleared by either helper; an exception escaping both helpers is only
        // logged and leaves success unchanged.
        var success = true
        try {
            // The standard app-private directory where Android keeps SharedPreferences XML files;
            // the SdCardPath lint is suppressed for this literal path.
            val sharedPrefsDir = "/data/data/${context.packageName}/shared_prefs/"

            // copy multi device manager shared prefs
            if (!migrateDeviceSharedPrefs(context, sharedPrefsDir)) {
                success = false
            }

            // copy all shared prefs named after device ids
            if (!migrateDeviceIdSharedPrefs(context, sharedPrefsDir)) {
                success = false
            }

        } catch (t: Throwable) {
            Logger.e("failed to migrate shared prefs", t)
        }
        // Called on every path, so the callback fires exactly once per run.
        finishUpgrade(context, previousVersion, newVersion, success, deviceId, callback)
    }

    override fun finishUpgrade(
        context: Context,
        previousVersion: Long,
        newVersion: Long,
        success: Boolean,
        deviceId: String?,
        callback: (Boolean) -> Unit
    ) {
        Logger.i("completed running upgrade migration: $name, success: $success")
        callback(success)
    }

    private fun migrateDeviceSharedPrefs(
        context: Context,
        sharedPrefsDir: String
    ): Boolean {
        var success = true
        try {
            val multiDeviceOldGroupName = "DEVICE"
            // Example: "DEVICE" becomes "pritelio_ncw_internal_DEVICE", giving the file
            // pritelio_ncw_internal_DEVICE.xml.
            val multiDeviceNewGroupName = "pritelio_ncw_internal_${multiDeviceOldGroupName}"
            val oldMultiDeviceSharedPrefsFile = "$sharedPrefsDir${multiDeviceOldGroupName}.xml"

            val oldFile = File(oldMultiDeviceSharedPrefsFile)
            if (oldFile.exists()) {
                Logger.i("found ${oldFile.path} shared prefs")

                val newFile = File("$sharedPrefsDir${multiDeviceNewGroupName}.xml")
                // Overwrite is true so a rerun replaces an existing prefixed file instead of
                // throwing FileAlreadyExistsException.
                oldFile.copyTo(newFile, true)
                Logger.i("copied ${oldFile.path} to ${newFile.path}")
            } else {
                Logger.i("did not find ${oldFile.path} shared prefs")
            }

            // remove old application version saved in MultiDeviceManager
            val oldApplicationVersion = LongPreference(context, multiDeviceOldGroupName, "applicationVersion", -1L)
            // Runs whether or not DEVICE.xml was found, and after the copy, so the copied file
            // keeps whatever it held before this removal.
            oldApplicationVersion.remove()

        } catch (t: Throwable) {
            Logger.e("failed to copy DEVICE.xml shared prefs", t)
            // A failure in either the copy or the removal makes the whole step report false.
            success = false
        }
        Logger.i("finished migrating MultiDeviceManager success: $success")
        return success
    }

    private fun migrateDeviceIdSharedPrefs(
        context: Context,
        sharedPrefsDir: String
    ): Boolean {
        // Reads the device list from the unprefixed DEVICE group.
        val deviceIdsPref = StringSetPreference(context, "DEVICE", "deviceIds")

        val deviceIds = deviceIdsPref.allItems()
        Logger.i("found $deviceIds device ids in MultiDeviceManager under DEVICE group")
        var success = true
        // Each device has its own try, so one failing device does not stop the others, but any
        // failure makes the result false.
        deviceIds.forEach { deviceId ->
            try {
                val oldGroupFile = "$sharedPrefsDir${deviceId}.xml"
                val oldFile = File(oldGroupFile)

                if (oldFile.exists()) {
                    Logger.i("found ${oldFile.path} shared prefs")

                    // Example: device "abc" has abc.xml copied to pritelio_ncw_internal_abc.xml.
                    val newGroupFile = "${sharedPrefsDir}pritelio_ncw_internal_${deviceId}.xml"
                    val newFile = File(newGroupFile)
                    oldFile.copyTo(newFile, true)

                    Logger.i("copied ${oldFile.path} to ${newFile.path}")

                    // Runs only for devices whose old file exists, after the copy; it catches its
                    // own errors, so they never change success.
                    migrateEnrollPlayerKeys(context, deviceId)

                } else {
                    Logger.i("did not find ${oldFile.path} shared prefs")
                }
            } catch (t: Throwable) {
                Logger.e("failed to copy and rename ${deviceId}.xml shared prefs", t)
                success = false
            }
        }
        return success
    }

    /**
     * Reads the CSR and the password-encrypted enrolling player key from the old device group and
     * writes them through StorageManager; every failure is logged and swallowed.
     */
    private fun migrateEnrollPlayerKeys(context: Context, deviceId: String) {
        try {
            val storageManager = StorageManager.get(context, deviceId)
            // move csr request
            val csrKey = "csrRequest"
            // The CSR is copied only when a value is present; null is skipped.
            StringCryptoPreference(context, deviceId, csrKey)
                .value()
                ?.let { csr ->
                    storageManager.csrRequest.set(csr)
                }

            // move enrolling key
            val enrollingPlayerKey = "EnrollingPlayer"
            val enrollingPlayerPref = PasswordCryptoPreference(context, deviceId, enrollingPlayerKey) { }
            if (enrollingPlayerPref.containsKey(enrollingPlayerKey)) {
                // The device id's characters are the password for the old key; the same array is
                // later passed to getKeyImporter.
                val password = deviceId.toCharArray()
                val enrollingPlayerPassResult = enrollingPlayerPref.value(enrollingPlayerKey, password)

                val enrollPlayerKeyValue: ByteArray? = enrollingPlayerPassResult.result

                // Import is skipped if decryption reported an error, returned nothing, or returned
                // only zero bytes.
                if (enrollingPlayerPassResult.error != null
                    || enrollPlayerKeyValue == null
                    || enrollPlayerKeyValue.isZeroBytes()
                ) {
                    Logger.e("$deviceId - enrolling player key value not found")
                } else {
                    val privateKey = enrollPlayerKeyValue.toPrivateKey()
                    // Only the private key was stored, so the public half is rebuilt from it.
                    val keyPair = KeyPair(privateKey?.derivePublicKey(), privateKey)
                    val cert = keyPair.toSelfSignedCertificate(
                        cn = "Pritelio",
                        sigAlgoName = "SHA256withRSAEncryption"
                    )

                    // The key pair is imported only when a certificate was produced.
                    if (cert != null) {
                        storageManager.getKeyImporter(password).importKeyPair(keyPair, cert)
                    }
                }
            } else {
                Logger.e("$deviceId - enrolling player key not found")
            }

        } catch (t: Throwable) {
            Logger.e("$deviceId - failed to migrate enroll player keys", t)
        }
    }

    /**
     * Takes the modulus from the RSA private key spec and pairs it with exponent 65537; it returns
     * null if the key is not RSA or spec extraction fails, and it matches the original public key
     * only if that key used this exponent.
     */
    private fun PrivateKey.derivePublicKey(): PublicKey? {
        return try {
            val keyFactory = KeyFactory.getInstance("RSA")
            val privateKeySpec = keyFactory.getKeySpec(this, RSAPrivateKeySpec::class.java)
            val publicKeySpec =
                RSAPublicKeySpec(privateKeySpec.modulus, BigInteger.valueOf(65537L)) // default RSA public exponent
            keyFactory.generatePublic(publicKeySpec)
        } catch (t: Throwable) {
            Logger.e("failed to get enroll player public key", t)
            null
        }
    }
}
