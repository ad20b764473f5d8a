package com.selriro.android

import com.pritelio.sdk.BackendHost
import com.pritelio.sdk.Pritelio
import com.pritelio.sdk.adddevice.JoinWalletDescriptor
import com.pritelio.sdk.adddevice.PritelioJoinWalletHandler
import com.pritelio.sdk.bl.core.server.polling.PollingMessagesManager
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.DerivationParams
import com.pritelio.sdk.keys.FullKey
import com.pritelio.sdk.keys.KeyData
import com.pritelio.sdk.keys.KeyDescriptor
import com.selriro.android.DartSide.Companion.await
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.backend.BackendSettings
import standin.backend.Takeover
import standin.backend.addTransaction
import java.util.concurrent.atomic.AtomicReference

/**
 * The app's start (see README): MainActivity under Robolectric with the backend stand-in behind the
 * Dart side, then the Dart side's method calls on both channels, each reply printed, and the SDK's
 * calls that no plug-in method reaches; then two devices joining one wallet.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        BackendSettings.install()
        var dart = DartSide { json -> standin.backend.handle(json) }
        fun show(channel: String, method: String, arguments: Any? = null): Any? {
            val reply = dart.call(channel, method, arguments)
            println("$channel.$method(${arguments ?: ""}) -> ${reply.toString().take(160)}")
            return (reply as? DartSide.Reply.Success)?.value
        }
        show("flutter_mute", "isNotificationPolicyAccessGranted")
        show("flutter_mute", "getRingerMode")
        show("flutter_mute", "setRingerMode", mapOf("mode" to 2))
        show("pritelio_ncw_sdk", "getPlatformVersion")
        val deviceId = show("pritelio_ncw_sdk", "getDeviceId") as String
        show("pritelio_ncw_sdk", "initilizePritelioSDK", deviceId)
        show("pritelio_ncw_sdk", "getKeyStatus")
        show("pritelio_ncw_sdk", "generateMpcKeys")
        show("pritelio_ncw_sdk", "getKeyStatus")
        show("pritelio_ncw_sdk", "signTransaction", addTransaction("BTC", "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08"))
        val passphrase = show("pritelio_ncw_sdk", "generatePhrase")
        show("pritelio_ncw_sdk", "backupKeys", listOf(passphrase, show("pritelio_ncw_sdk", "generatePhraseId")))
        show("pritelio_ncw_sdk", "getUriForLogFiles")

        val sdk = Pritelio.getInstance(deviceId)
        val fullKeys = await<Set<FullKey>> { sdk.takeover(it) }.also { println("takeover -> $it") }
        val (chainCode, shares) = Takeover.delivered()!!
        println("exportFullKeys -> ${await<Set<FullKey>> { sdk.exportFullKeys(chainCode, shares, it) }}")
        println("deriveAssetKey(m/44/60/0/0/0) -> ${await<KeyData> { sdk.deriveAssetKey(fullKeys.first().encodedPrivateKey!!, DerivationParams(60, 0), it) }}")

        println("-- the app reinstalled on the same device --")
        DartSide.reinstallApp(deviceId)
        dart = DartSide { json -> standin.backend.handle(json) }
        show("pritelio_ncw_sdk", "initilizePritelioSDK", deviceId)
        show("pritelio_ncw_sdk", "recoverKeys", passphrase)
        show("pritelio_ncw_sdk", "getKeyStatus")
    }

    /** Two apps' hosts, two devices, one backend: B joins A's wallet once A approves; C stops its request. */
    @Test
    fun joinWallet() {
        val context = RuntimeEnvironment.getApplication()
        val a = BackendHost().initialize(context)
        println("A.generateMPCKeys -> ${await<Set<KeyDescriptor>> { a.generateMPCKeys(setOf(Algorithm.MPC_ECDSA_SECP256K1), it) }}")
        /** Starts device's request to join; returns its request id and where its result lands. */
        fun requestJoin(name: String, device: Pritelio): Pair<String, AtomicReference<Set<KeyDescriptor>>> {
            val joined = AtomicReference<Set<KeyDescriptor>>()
            val requestId = await<String> { onRequestId ->
                device.requestJoinExistingWallet(object : PritelioJoinWalletHandler {
                    override fun onRequestId(requestId: String) = onRequestId(requestId).also { println("$name.onRequestId($requestId)") }
                    override fun onProvisionerFound() = println("$name.onProvisionerFound()")
                }) { joined.set(it) }
            }
            return requestId to joined
        }
        val (requestId, joined) = requestJoin("B", BackendHost().initialize(context))
        println("A.approveJoinWalletRequest -> ${await<Set<JoinWalletDescriptor>> { a.approveJoinWalletRequest(requestId, it) }}")
        println("B.requestJoinExistingWallet -> ${await(joined)}")

        val hostOfC = BackendHost()
        val c = hostOfC.initialize(context)
        val (requestOfC, stopped) = requestJoin("C", c)
        // C stops once it waits for a provisioner
        while (!PollingMessagesManager.isPolling(hostOfC.deviceId, requestOfC)) Thread.sleep(5)
        c.stopJoinWallet()
        println("C.stopJoinWallet, C.requestJoinExistingWallet -> ${await(stopped)}")
    }
}
