package com.selriro.pritelio_ncw_sdk

import android.util.Base64
import com.selriro.android.DartSide
import com.selriro.android.DartSide.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.BackendSettings

@RunWith(RobolectricTestRunner::class)
class PritelioNcwSdkPluginTest {
    private val dart = BackendSettings.install().let { DartSide { json -> standin.backend.handle(json) } }

    private fun sdk(method: String, arguments: Any? = null) = dart.sdk(method, arguments)

    @Test
    fun answersWithoutTheSdk() {
        assertEquals("hello world", sdk("getPlatformVersion"))
        for (method in listOf("getDeviceId", "generatePhrase", "generatePhraseId")) {
            assertNotEquals(method, sdk(method), sdk(method))
        }
        assertEquals(Reply.NotImplemented, dart.call("pritelio_ncw_sdk", "noSuchMethod"))
    }

    @Test
    fun initializesOnceForADeviceIdAndHasNoKeysYet() {
        val deviceId = sdk("getDeviceId")
        assertEquals(true, sdk("initilizePritelioSDK", deviceId))
        assertEquals(true, sdk("initilizePritelioSDK", deviceId))
        assertEquals(null, sdk("getKeyStatus"))
    }

    @Test
    fun getUriForLogFilesSendsTheZippedLogs() {
        assertEquals(true, sdk("initilizePritelioSDK", sdk("getDeviceId")))
        val base64 = (sdk("getUriForLogFiles") as String).removeSurrounding("[", "]")
        // a zip archive, read through the FileProvider
        assertEquals("PK", String(Base64.decode(base64, Base64.DEFAULT).copyOf(2)))
    }
}
