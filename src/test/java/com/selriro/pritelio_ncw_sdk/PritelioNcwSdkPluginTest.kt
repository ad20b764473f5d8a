package com.selriro.pritelio_ncw_sdk

import android.util.Base64
import com.example.fireblockapp.KeyStorageManager
import com.selriro.android.DartSide
import com.selriro.android.DartSide.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.BackendSettings
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PritelioNcwSdkPluginTest {
    private val dart = BackendSettings.install().let { DartSide { json -> standin.backend.handle(json) } }

    private fun sdk(method: String, arguments: Any? = null) = dart.sdk(method, arguments)

    @Test
    fun answersWithoutTheSdk() {
        assertEquals("hello world", sdk("getPlatformVersion"))
        for (method in listOf("getDeviceId", "generatePhrase", "generatePhraseId")) {
            // Two calls of each method must answer different values; the method's name is the
            // failure message.
            assertNotEquals(method, sdk(method), sdk(method))
        }
        // A method the plug-in lacks is answered with NotImplemented rather than an error.
        assertEquals(Reply.NotImplemented, dart.call("pritelio_ncw_sdk", "noSuchMethod"))
    }

    @Test
    fun initializesOnceForADeviceIdAndHasNoKeysYet() {
        val deviceId = sdk("getDeviceId")
        assertEquals(true, sdk("initilizePritelioSDK", deviceId))
        // A second initialization with the same id on the same engine still answers true.
        assertEquals(true, sdk("initilizePritelioSDK", deviceId))
        // Before any generation getKeyStatus answers null.
        assertEquals(null, sdk("getKeyStatus"))
        // another engine's plug-in can't initialize the id again, nor does a retry make it so
        val other = DartSide { json -> standin.backend.handle(json) }
        // A second DartSide brings a new activity, engine and plug-in, which gets false for the
        // same id.
        assertEquals(false, other.sdk("initilizePritelioSDK", deviceId))
        assertEquals(false, other.sdk("initilizePritelioSDK", deviceId))
    }

    @Test
    fun keyStorageKeepsTheReadyKeysAndAnswersWhatTheDartSideDid() {
        val deviceId = sdk("getDeviceId") as String
        assertEquals(true, sdk("initilizePritelioSDK", deviceId))
        val keyId = Regex("keyId=([^,]+)").find(sdk("generateMpcKeys") as String)!!.groupValues[1]
        // The storage is looked up by device id and exists once a key has been generated.
        val storage = KeyStorageManager.getKeyStorage(deviceId)!!
        // the SDK calls its key storage off the main thread
        fun <T> call(start: ((T) -> Unit) -> Unit): T = DartSide.await { done -> thread { start(done) } }

        // The Dart side replaces its whole key set on each store, so both ids listed afterwards
        // means the storage sent the generated key along with the new one.
        assertEquals(mapOf("other" to true), call { storage.store(mapOf("other" to byteArrayOf(1)), it) })
        assertEquals(setOf(keyId, "other"), dart.keys.keys)
        // Only the removal's effect is checked, not the map it answers.
        call<Map<String, Boolean>> { storage.remove(setOf(keyId, "other"), it) }
        assertFalse("other" in dart.keys)

        // With failing key calls, store reports false for each id and contains reports false even
        // for keyId, which dart.keys still holds.
        dart.keyCallsFail = true
        assertEquals(mapOf("next" to false), call { storage.store(mapOf("next" to byteArrayOf(2)), it) })
        assertEquals(mapOf(keyId to false), call { storage.contains(setOf(keyId), it) })
    }

    @Test
    fun getUriForLogFilesSendsTheZippedLogs() {
        assertEquals(true, sdk("initilizePritelioSDK", sdk("getDeviceId")))
        // The reply is the base64 text inside square brackets; the brackets are stripped before
        // decoding.
        val base64 = (sdk("getUriForLogFiles") as String).removeSurrounding("[", "]")
        // a zip archive, read through the FileProvider
        assertEquals("PK", String(Base64.decode(base64, Base64.DEFAULT).copyOf(2)))
    }
}
