package com.pritelio.sdk.bl.upgrade

import com.pritelio.client.preferences.preferences.StringPreference
import com.pritelio.sdk.BackendHost
import com.pritelio.sdk.Pritelio
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.upgrade.migrations.UpgradeMigrationRedownloadCertificates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpgradeMigrationsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aDeviceOfAnOlderSdkVersionIsMigratedOnce() {
        // What an older SDK version left: a device registered in production with its certificates,
        // client version 100 sent, no cloud co-signer; stored SDK version code 100.
        val host = BackendHost()
        MultiDeviceManager.initialize(context)
        val manager = MultiDeviceManager.getInstance().apply { getSdkVersionCode().set(100); updatedCertificates.set(true) }
        StringPreference(context, "Environment", "environment-${host.deviceId}", "").set("production")
        val storage = StorageManager[context, host.deviceId].apply {
            isDownloadedServiceCertificates.set(true); sentClientVersion.set(true); lastSentClientVersion.set(100)
        }

        host.initialize(context)
        waitFor { storage.cloudCosignerPlayerId.value().isNotEmpty() && storage.lastSentClientVersion.value() == 134L && manager.updatedCertificates.value() == true }
        assertEquals(setOf("get_service_certificates", "send_client_version", "get_cloud_cosigner_certificate"), host.methods().toSet())
        assertTrue(manager.updatedCertificates.value() == true && storage.isDownloadedServiceCertificates.value())
        assertEquals("2.3.0.134", host.requests.single { it["method"].asString == "send_client_version" }["params"].asJsonArray[0].asJsonObject["sdkVersion"].asString)
        assertEquals(134L, storage.lastSentClientVersion.value())
        assertTrue(storage.getPlayerCertificateKey(storage.cloudCosignerPlayerId.value()).canVerify())
        assertEquals(134L, manager.getSdkVersionCode().value())

        // The next start, at the same version, has nothing to migrate.
        host.requests.clear()
        Pritelio.getInstance(host.deviceId).clear()
        host.initialize(context)
        Thread.sleep(1000)
        assertEquals(emptyList<String>(), host.methods())
    }

    @Test
    fun redownloadingCertificatesWithNoDeviceStillFinishes() {
        MultiDeviceManager.initialize(context)
        StorageManager.getAll().forEach { StorageManager.clear(it.deviceId) }
        var finished: Boolean? = null
        UpgradeMigrationRedownloadCertificates().performUpgrade(context, 100, 134, null) { finished = it }
        assertEquals(true, finished)
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(50)
    }
}
