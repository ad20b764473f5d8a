package com.selriro.pritelio_ncw_sdk

import com.pritelio.sdk.Pritelio
import com.pritelio.sdk.keys.Algorithm
import com.selriro.android.DartSide
import com.selriro.android.DartSide.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.BackendSettings

@RunWith(RobolectricTestRunner::class)
class GenerateMpcKeysTest {
    private var refused: String? = null
    private val dart = BackendSettings.install().let {
        DartSide { json ->
            if (refused != null && json.contains("\"method\":\"$refused\"")) """{"error":{"code":500,"message":"refused"}}"""
            else standin.backend.handle(json)
        }
    }

    private fun sdk(method: String, arguments: Any? = null) =
        dart.call("pritelio_ncw_sdk", method, arguments).let { (it as? Reply.Success ?: throw AssertionError("$method: $it")).value }

    private fun initialize() = (sdk("getDeviceId") as String).also { assertEquals(true, sdk("initilizePritelioSDK", it)) }

    @Test
    fun generatesOneReadyKey() {
        initialize()
        val descriptors = sdk("generateMpcKeys") as String
        val keyId = Regex("keyId=([^,]+), algorithm=MPC_ECDSA_SECP256K1, keyStatus=READY").find(descriptors)?.groupValues?.get(1) ?: throw AssertionError(descriptors)
        assertEquals("[$keyId, READY]", sdk("getKeyStatus"))
    }

    @Test
    fun aSecondGenerationWhileOneRunsIsRefused() {
        val sdk = Pritelio.getInstance(initialize())
        sdk.generateMPCKeys(setOf(Algorithm.MPC_ECDSA_SECP256K1)) { }
        assertTrue(runCatching { sdk.generateMPCKeys(setOf(Algorithm.MPC_ECDSA_SECP256K1)) { } }.isFailure)
    }

    @Test
    fun aRefusedSetupEndsInErrorAndStillAnswers() {
        initialize()
        refused = "request_mpc_setup"
        val descriptors = sdk("generateMpcKeys") as String
        assertTrue(descriptors, descriptors.contains("algorithm=MPC_ECDSA_SECP256K1, keyStatus=ERROR"))
    }
}
