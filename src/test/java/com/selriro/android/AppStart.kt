package com.selriro.android

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.BackendSettings

/**
 * The app's start (see README): MainActivity under Robolectric with the backend stand-in behind the
 * Dart side, then the Dart side's method calls on both channels, each reply printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val dart = BackendSettings.install().let { DartSide { json -> standin.backend.handle(json) } }
        fun show(channel: String, method: String, arguments: Any? = null): Any? {
            val reply = dart.call(channel, method, arguments)
            println("$channel.$method(${arguments ?: ""}) -> ${reply.toString().take(160)}")
            return (reply as? DartSide.Reply.Success)?.value
        }
        show("flutter_mute", "isNotificationPolicyAccessGranted")
        show("flutter_mute", "getRingerMode")
        show("flutter_mute", "setRingerMode", mapOf("mode" to 2))
        show("pritelio_ncw_sdk", "getPlatformVersion")
        val deviceId = show("pritelio_ncw_sdk", "getDeviceId")
        show("pritelio_ncw_sdk", "initilizePritelioSDK", deviceId)
        show("pritelio_ncw_sdk", "getKeyStatus")
        show("pritelio_ncw_sdk", "generateMpcKeys")
        show("pritelio_ncw_sdk", "getKeyStatus")
        val passphrase = show("pritelio_ncw_sdk", "generatePhrase")
        show("pritelio_ncw_sdk", "backupKeys", listOf(passphrase, show("pritelio_ncw_sdk", "generatePhraseId")))
        show("pritelio_ncw_sdk", "getUriForLogFiles")
    }
}
