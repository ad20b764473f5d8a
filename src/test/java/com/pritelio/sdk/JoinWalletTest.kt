package com.pritelio.sdk

import android.os.Looper
import com.pritelio.sdk.adddevice.JoinWalletDescriptor
import com.pritelio.sdk.adddevice.JoinWalletStatus
import com.pritelio.sdk.adddevice.PritelioJoinWalletHandler
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyStatus
import com.pritelio.sdk.keys.PritelioKeyStorage
import com.pritelio.sdk.messages.PritelioMessageHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/** requestJoinExistingWallet, approveJoinWalletRequest and stopJoinWallet between two SDK instances against one backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class JoinWalletTest {
    private val network = Executors.newCachedThreadPool()

    @Before
    fun start() {
        standin.keystore.HostProviders.install()
        standin.backend.BackendSettings.install()
    }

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
        val b = device()
        val handler = Handler()
        val joined = AtomicReference<Set<KeyDescriptor>>()
        b.requestJoinExistingWallet(handler) { joined.set(it) }
        await<String> { done -> handler.requestId = done }
        b.stopJoinWallet()

        assertEquals(setOf(KeyStatus.STOPPED), await(joined).map { it.keyStatus }.toSet())
        assertThrows(IllegalStateException::class.java) { b.approveJoinWalletRequest("") }
    }

    /** An SDK instance whose host hands each request, with the instance's device id, to the backend on a worker thread. */
    private fun device(): Pritelio {
        val deviceId = Pritelio.generateDeviceId()
        val backend = PritelioMessageHandler { request, onSuccess, _ -> network.execute { onSuccess(standin.backend.handle(request, deviceId)) } }
        return Pritelio.initialize(RuntimeEnvironment.getApplication(), deviceId, backend, MemoryStorage(), PritelioOptions.Builder().build())
    }

    private class Handler : PritelioJoinWalletHandler {
        @Volatile var requestId: ((String) -> Unit)? = null
        @Volatile var provisionerFound = false
        override fun onRequestId(requestId: String) { this.requestId?.invoke(requestId) }
        override fun onProvisionerFound() { provisionerFound = true }
    }

    private class MemoryStorage : PritelioKeyStorage {
        private val map = ConcurrentHashMap<String, ByteArray>()
        override fun store(data: Map<String, ByteArray>, result: (Map<String, Boolean>) -> Unit) = result(data.mapValues { map[it.key] = it.value; true })
        override fun contains(keys: Set<String>, result: (Map<String, Boolean>) -> Unit) = result(keys.associateWith { map.containsKey(it) })
        override fun load(keys: Set<String>, result: (Map<String, ByteArray>) -> Unit) = result(keys.mapNotNull { k -> map[k]?.let { k to it } }.toMap())
        override fun remove(keys: Set<String>, result: (Map<String, Boolean>) -> Unit) = result(keys.associateWith { map.remove(it) != null })
    }

    /** Waits, running the main looper, for the value handed to the callback. */
    private fun <T> await(start: ((T) -> Unit) -> Unit): T = AtomicReference<T>().also { result -> start { result.set(it) } }.let(::await)

    private fun <T> await(result: AtomicReference<T>): T {
        val end = System.currentTimeMillis() + 90_000
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result.get() ?: error("no callback in time")
    }
}
