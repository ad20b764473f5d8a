/*
 * Creates and caches one StorageManager per device id and gives the SDK that device's context and
 * id through HeaderProvider. get does an unlocked lookup first, then a second lookup under the
 * companion's lock before it creates an instance, so callers asking for the same new id share one
 * manager. The stored context is always the application context. init builds the preferences, with
 * passphrase keyed by the plain device id and walletId by the prefixed id.
 */
package com.example.fireblockapp

import android.content.Context
import com.pritelio.sdk.bl.core.server.HeaderProvider
import timber.log.Timber

class StorageManager private constructor(
    private val appContext: Context, deviceId: String
) : HeaderProvider {
    companion object {
        const val PREFIX = "DEMO_"
        private val managers: HashMap<String, StorageManager> = HashMap()
        fun get(context: Context, deviceId: String): StorageManager {
            var manager = managers[deviceId]
            if (manager == null) {
                synchronized(this) {
                    manager = managers[deviceId]
                    if (manager == null) {
                        val applicationContext = context.applicationContext
                        manager = StorageManager(applicationContext, deviceId)
                        Timber.d("$deviceId - Created new storage manager")
                        managers[deviceId] = manager!!
                    }
                }
            }
            return manager!!
        }
    }

    val deviceId: String

    val context: Context
        get() = appContext

    val passphrase: StringPreference
    val walletId: StringPreference

    /**
     * For device id abc this gives MPCSecret-abc.
     */
    val keyId: String
        get() = "MPCSecret-$deviceId"

    fun userState(): String {
        return """
            deviceId:$deviceId
            walletId:${walletId.value()}
        """.trimIndent()
    }

    /**
     * For device id abc this returns DEMO_abc.
     */
    fun prefixedDeviceId(): String {
        return PREFIX + deviceId
    }

    override fun context(): Context {
        return appContext
    }

    override fun deviceId(): String {
        return deviceId
    }

    override fun toString(): String {
        return "deviceId:$deviceId"
    }

    /**
     * deviceId is assigned first because prefixedDeviceId() reads it while walletId is being
     * built.
     */
    init {
        this.deviceId = deviceId
        passphrase = StringPreference(appContext, deviceId, "passphrase", "")
        walletId = StringPreference(appContext, prefixedDeviceId(), "walletId", "")
    }
}
