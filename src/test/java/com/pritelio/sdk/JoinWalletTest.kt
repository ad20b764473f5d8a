package com.pritelio.sdk

import com.pritelio.sdk.adddevice.JoinWalletDescriptor
import com.pritelio.sdk.adddevice.JoinWalletStatus
import com.pritelio.sdk.adddevice.PritelioJoinWalletHandler
import com.pritelio.sdk.bl.core.server.polling.PollingMessagesManager
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyStatus
import com.selriro.android.DartSide.Companion.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.atomic.AtomicReference

/** requestJoinExistingWallet, approveJoinWalletRequest and stopJoinWallet between two SDK instances against one backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class JoinWalletTest {
    @Test
    fun approvedJoinGivesTheNewDeviceAReadyKeyAndStopIsRefusedOnceAProvisionerIsFound() {
        val a = device()
        assertEquals(KeyStatus.READY, await<Set<KeyDescriptor>> { a.generateMPCKeys(setOf(Algorithm.MPC_ECDSA_SECP256K1), it) }.single().keyStatus)
        val b = device()
        val handler = Handler()
        val joined = AtomicReference<Set<KeyDescriptor>>()
        b.requestJoinExistingWallet(handler) { joined.set(it) }
        val requestId = await<String> { done -> handler.requestId = done }

        val approved = await<Set<JoinWalletDescriptor>> { a.approveJoinWalletRequest(requestId, it) }
        assertTrue(handler.provisionerFound)
        b.stopJoinWallet()

        val key = await(joined).single()
        assertEquals(KeyStatus.READY, key.keyStatus)
        assertEquals(Algorithm.MPC_ECDSA_SECP256K1, key.algorithm)
        assertEquals(setOf(JoinWalletStatus.PROVISION_SETUP_COMPLETED), approved.map { it.status }.toSet())
        assertEquals(setOf(key.keyId), approved.map { it.provisionKeyId }.toSet())
    }

    @Test
    fun stopBeforeAProvisionerIsFoundStopsTheJoinAndAnEmptyRequestIdIsRefused() {
        val host = BackendHost()
        val b = host.initialize(RuntimeEnvironment.getApplication())
        val handler = Handler()
        val joined = AtomicReference<Set<KeyDescriptor>>()
        b.requestJoinExistingWallet(handler) { joined.set(it) }
        val requestId = await<String> { done -> handler.requestId = done }
        // onRequestId comes from inside the request step; stop once B waits for a provisioner, not while it moves on to that wait
        val end = System.currentTimeMillis() + 10_000
        while (!PollingMessagesManager.isPolling(host.deviceId, requestId) && System.currentTimeMillis() < end) Thread.sleep(5)
        b.stopJoinWallet()

        assertEquals(setOf(KeyStatus.STOPPED), await(joined).map { it.keyStatus }.toSet())
        assertThrows(IllegalStateException::class.java) { b.approveJoinWalletRequest("") }
    }

    private fun device(): Pritelio = BackendHost().initialize(RuntimeEnvironment.getApplication())

    private class Handler : PritelioJoinWalletHandler {
        @Volatile var requestId: ((String) -> Unit)? = null
        @Volatile var provisionerFound = false
        override fun onRequestId(requestId: String) { this.requestId?.invoke(requestId) }
        override fun onProvisionerFound() { provisionerFound = true }
    }

}
