/*
 * Collects build and device details for logs, runs version-upgrade and migration checks through
 * UpgradeRepo, and exports or uploads the SDK's log files. The stored previous SDK version code
 * comes from MultiDeviceManager and the current one is the hardcoded getSdkVersionNumber. The
 * debug text built by getDeviceInfo and getDebugInfo is logged just before logs are zipped or
 * read, so each export includes a device snapshot. Log uploads run on Dispatchers.IO and report
 * their result through a callback.
 */
package com.pritelio.sdk.bl.main

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.core.content.FileProvider
import com.pritelio.client.extensions.timezone
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.models.UploadLogsRequestBody
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.logger.filelogger.FileManager
import com.pritelio.sdk.bl.upgrade.UpgradeRepo
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.Date
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Acts as its own coroutine scope, so sendLogs can launch work without a scope being passed in.
 */
class SettingsRepo : CoroutineScope{

    /**
     * Gets debug info to be appended with logs file
     * @param context Caller's context
     * @return String debug info
     */
    fun getDebugInfo(context: Context) =
        "Pritelio version:${getVersionString()}\n\n" +
                "${MultiDeviceManager.getInstance().usersStatus(context)}\n\n" +
                getDeviceInfo()

    /**
     * Uptime is reformatted from ISO-8601 Duration text, e.g. "PT1H2M3.5S" loses "P", has "T"
     * turned into a space and is lowercased to " 1h2m3.5s".
     */
    fun getDeviceInfo(): String =
        "\nAndroidVersion: ${Build.VERSION.SDK_INT}\n" +
                "SdkVersion: ${getVersionString()}\n" +
                "Device: ${Build.MANUFACTURER}/${Build.DEVICE}/${Build.MODEL}/${Build.PRODUCT}\n" +
                "TimeZone: ${Date().timezone}\n" +
                "Uptime: ${
                    Duration.ofMillis(SystemClock.uptimeMillis()).toString()
                        .replace("P", "").replace("T", " ")
                        .lowercase(Locale.getDefault())}\n" +
                "OSVersion: ${System.getProperty("os.version")}\n" +
                "VersionRelease: ${Build.VERSION.RELEASE}\n" +
                "VersionIncremental: ${Build.VERSION.INCREMENTAL}\n" +
                "Board: ${Build.BOARD}\n" +
                "Brand: ${Build.BRAND}\n" +
                "Host: ${Build.HOST}\n" +
                "Id: ${Build.ID}\n" +
                "Display: ${Build.DISPLAY}"
    /**
     * Puts the stored version code next to the current one, so a log shows which versions an
     * upgrade spanned.
     */
    fun getVersionCodeInfo():String{
        return "previous version code: ${MultiDeviceManager.getInstance().getSdkVersionCode().value()}, " +
                "current sdk version code:${getSdkVersionNumber()}\n"
    }

    /**
     * check if upgrade is needed and run it
     */
    fun checkNeedsUpgrade(context: Context, deviceId: String):Boolean{
        Logger.i(getVersionCodeInfo())
        // Passes the stored version code as the previous version and getSdkVersionNumber as the
        // current one; the Boolean comes straight from UpgradeRepo.
        return UpgradeRepo(context).checkUpgradeNeeded(MultiDeviceManager.getInstance().getSdkVersionCode().value(), getSdkVersionNumber(),deviceId)
    }

    /**
     * Returns null, with an error logged, when the zip is missing or unreadable. The authority
     * packageName + ".provider" must match a FileProvider declared in the app manifest, or
     * getUriForFile throws.
     */
    @Throws(IOException::class)
    fun getUriForLogFiles(context: Context): Uri? {
        val fm = FileManager()
        // get debug info
        Logger.i(getDebugInfo(context))

        val file: File? = fm.zipLogs(context)
        var pathUri:Uri? = null
        if(file != null && file.exists() && file.canRead()){
            pathUri = FileProvider.getUriForFile(context, context.packageName+".provider", file)
        }else{
            Logger.e("Unable to create zipFile")
        }

        return pathUri
    }

    /**
     * Perform needed operation after pritelio sdk had been initialized.
     * Returns the result of the upgrade check.
     */
    fun onPritelioSdkInitialized(context: Context, deviceId: String):Boolean{
        Logger.i("$deviceId - ************* Pritelio SDK Initialized *************\n")
        Logger.i("$deviceId - Pritelio SDK version:${getVersionString()}")
        Logger.i("$deviceId - Info:${getDeviceInfo()}")
        return checkNeedsUpgrade(context, deviceId)
    }

    /**
     * Invoke our runtime implementation migrations
     */
    fun runRuntimeMigrations(context: Context) : Boolean{
        val code = MultiDeviceManager.getInstance().getSdkVersionCode().value()
        // The stored code is passed as both the previous and current version, with the RUNTIME
        // migration type.
        return UpgradeRepo(context).checkUpgradeNeeded(code, code, migrationType = UpgradeRepo.MigrationType.RUNTIME)
    }


    /**
     * Invoke our implementation migrations before initialization
     */
    fun runPreInitializeMigrations(context: Context,sdkVersionCode: Long) : Boolean{
        // Uses the caller's version code for both arguments, with the PRE_INIT type.
        return UpgradeRepo(context).checkUpgradeNeeded(sdkVersionCode, sdkVersionCode, migrationType = UpgradeRepo.MigrationType.PRE_INIT)
    }

    /**
     * With the default delimiter this yields "2.3.0_134".
     */
    fun getVersionString(delimiter:String="_") : String {
        return "2.3.0" + delimiter + "134"
    }

    fun getSdkVersionNumber(): Long {
        return 134L
    }

    /**
     * This context holds only a dispatcher and no Job, so coroutines from launch have no shared
     * parent to cancel them.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO

    fun sendLogs(context: Context, deviceId: String, callback: (Boolean) -> Unit) {
        launch {
            try {
                val fm = FileManager()
                // get debug info
                Logger.i(getDebugInfo(context))

                val logText = fm.getLogText(context)
                // An empty or null log reports false and sends nothing.
                if (logText.isNullOrEmpty()) {
                    Logger.i("could not get logs")
                    callback(false)
                    return@launch
                }

                // runBlocking holds the launched coroutine's IO thread until the upload finishes,
                // so the callback runs on that thread, not the main thread.
                runBlocking {
                    withContext(Dispatchers.IO) {
                        val call =
                            Api.with(StorageManager.get(context, deviceId))
                                .uploadLogs(UploadLogsRequestBody(logText))
                        val isSuccess = call.execute().isSuccessful
                        callback.invoke(isSuccess)
                    }
                }
            } catch (e: Throwable) {
                Logger.e(e, "could not get logs")
                callback(false)
            }
        }
    }
}
