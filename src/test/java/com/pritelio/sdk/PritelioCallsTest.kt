package com.pritelio.sdk

import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.logger.Level
import com.scottyab.rootbeer.RootBeer
import com.selriro.android.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.file.Files
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PritelioCallsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun initializeSetsInitializedAndRefusesADeviceIdAlreadyInitialized() {
        val host = BackendHost()
        val sdk = host.initialize(context)

        assertTrue(sdk.getCurrentStatus().toString().contains("deviceStatus=INITIALIZED,"))
        assertThrows(IllegalStateException::class.java) { host.initialize(context) }
        assertSame(sdk, Pritelio.getInstance(host.deviceId))
        val passphraseId = Pritelio.generatePassphraseId()
        assertEquals(4, UUID.fromString(passphraseId).version())
        assertNotEquals(passphraseId, Pritelio.generatePassphraseId())
    }

    @Test
    fun physicalDeviceIdIsTheSameAcrossCallsAndInstances() {
        BackendHost().initialize(context)
        val id = Pritelio.getPhysicalDeviceId()
        BackendHost().initialize(context)

        assertEquals(id, Pritelio.getPhysicalDeviceId())
        assertEquals(4, UUID.fromString(id).version())
    }

    @Test
    @Config(instrumentedPackages = ["com.scottyab.rootbeer"], shadows = [DevicePath::class, DeviceWhich::class])
    fun deviceIsRootedOnlyWithSuOnASearchedPath() {
        DevicePath.bin = Files.createTempDirectory("bin").toFile()
        assertFalse(Pritelio.isDeviceRooted(context))

        File(DevicePath.bin, "su").apply { writeText("#!/system/bin/sh\n") }.setExecutable(true)
        assertTrue(Pritelio.isDeviceRooted(context))
    }

    @Test
    @Config(instrumentedPackages = ["com.pritelio.sdk.bl.logger.filelogger"]) // own class loader: the log files are set up once per process, in the first app's files dir
    fun logsAreWrittenAtTheLevelSetMaskedAndSent() {
        val host = BackendHost()
        host.initialize(context, PritelioOptions.Builder().setLogLevel(Level.WARN).build())
        Logger.i("dropped at WARN")
        Logger.w("auth_token=t0k3n \"recipients\":[\"pl4yer\"]")
        Pritelio.setLogLevel(Level.DEBUG) // below INFO: ignored
        Logger.i("dropped still")
        Pritelio.setLogLevel(Level.INFO)
        Logger.i("mta requests: [m7a]")

        assertTrue(sendLogs(host.deviceId))
        val logs = host.requests.single { it["method"].asString == "upload_logs" }["params"].asJsonArray[0].asJsonObject["data"].asString
        assertTrue(logs, "auth_token=[***] \"recipients\":[***]" in logs && "mta requests: [***]" in logs)
        assertFalse(logs, listOf("t0k3n", "pl4yer", "m7a", "dropped").any { it in logs })
        host.fails = true
        assertFalse(sendLogs(host.deviceId))
    }

    @Suppress("DEPRECATION")
    private fun sendLogs(deviceId: String): Boolean = DartSide.await { Pritelio.sendLogs(context, deviceId, it) }

    /**
     * RootBeer searches its su paths plus the PATH and runs `which su`; on this host both find the
     * host's own su. Here the device's PATH is [bin].
     */
    @Implements(className = "com.scottyab.rootbeer.Const", isInAndroidSdk = false)
    class DevicePath {
        companion object {
            lateinit var bin: File

            @JvmStatic
            @Implementation
            fun getPaths(): Array<String> =
                ReflectionHelpers.getStaticField<Array<String>>(Class.forName("com.scottyab.rootbeer.Const"), "suPaths") + "$bin/"
        }
    }

    /** `which su` on the device's PATH. */
    @Implements(RootBeer::class, isInAndroidSdk = false)
    class DeviceWhich {
        @Implementation
        fun checkSuExists(): Boolean = File(DevicePath.bin, "su").canExecute()
    }
}
