package com.pritelio.sdk.bl.core

import android.content.Context
import com.pritelio.client.preferences.base.Preference
import com.pritelio.client.preferences.base.StringSetPreference
import com.pritelio.client.preferences.preferences.BooleanPreference
import com.pritelio.client.preferences.preferences.LongPreference
import com.pritelio.client.preferences.preferences.StringPreference
import com.pritelio.sdk.bl.core.environment.EnvironmentProvider
import com.pritelio.sdk.bl.core.storage.StorageManager
import java.util.UUID

/**
 * Process-wide state shared by every deviceId, stored in the "pritelio_ncw_internal_DEVICE" group:
 * the registered device ids, the physical device id, the last SDK version code and whether the
 * service certificates were updated.
 */
internal class MultiDeviceManager private constructor(context: Context) {
    private val deviceIds = StringSetPreference(context, GROUP, "deviceIds")
    private val physicalDeviceId = StringPreference(context, GROUP, "physicalDeviceId", "")
    private val versionCode = LongPreference(context, GROUP, "sdkVersionCode")
    val updatedCertificates = UpdatedCertificatesPreference(
        BooleanPreference(context, GROUP, "updatedCertificates", false),
        BooleanPreference(context, GROUP, "certificatesExpired", false)
    )

    /**
     * Created on first use and kept for the life of the installation.
     */
    @Synchronized
    fun physicalDeviceId(): String =
        physicalDeviceId.value().ifEmpty { UUID.randomUUID().toString().also { physicalDeviceId.set(it) } }

    fun allDeviceIds(): List<String> = deviceIds.allItems()

    fun addDeviceId(deviceId: String) = deviceIds.addItem(deviceId)

    fun removeDeviceId(context: Context, deviceId: String) {
        deviceIds.removeItem(deviceId)
        EnvironmentProvider.getInstance().removeEnvironment(context, deviceId)
    }

    fun getSdkVersionCode(): LongPreference = versionCode

    fun usersStatus(context: Context): String =
        allDeviceIds().joinToString("\n\n") { StorageManager.get(context, it).userState() }

    /**
     * A null or empty deviceId checks every registered device.
     */
    fun hasDownloadedServiceCertificates(context: Context, deviceId: String?): Boolean {
        val ids = if (deviceId.isNullOrEmpty()) allDeviceIds() else listOf(deviceId)
        return ids.all { StorageManager.get(context, it).isDownloadedServiceCertificates.value() }
    }

    /**
     * Whether the service certificates are up to date. setExpired marks them out of date after a
     * failed verification, so they are downloaded again; setting true clears the mark.
     */
    class UpdatedCertificatesPreference(
        private val updated: BooleanPreference,
        private val expired: BooleanPreference
    ) : Preference<Boolean> by updated {
        override fun set(value: Boolean) {
            if (value) expired.set(false)
            updated.set(value)
        }

        fun setExpired() {
            expired.set(true)
            updated.set(false)
        }

        fun isExpired(): Boolean = expired.value()
    }

    companion object {
        private const val GROUP = "pritelio_ncw_internal_DEVICE"
        private var manager: MultiDeviceManager? = null

        @Synchronized
        fun initialize(context: Context) {
            if (manager == null) manager = MultiDeviceManager(context.applicationContext ?: context)
        }

        fun getInstance(): MultiDeviceManager =
            manager ?: error("MultiDeviceManager is not initialized, call Pritelio.initialize first")

        val instance: MultiDeviceManager @JvmName("instance") get() = getInstance()
    }
}
