package com.github.calbenia.flutter_mute

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import com.selriro.android.DartSide
import com.selriro.android.DartSide.Reply
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlutterMutePluginTest {
    private val dart = DartSide { error("no backend here") }
    private val context = RuntimeEnvironment.getApplication()

    private fun mute(method: String, arguments: Any? = null) = dart.call("flutter_mute", method, arguments, 5_000)

    @Test
    fun ringerModeIsChangedOnlyWithNotificationPolicyAccess() {
        assertEquals(Reply.Success(false), mute("isNotificationPolicyAccessGranted"))
        assertEquals("NOT ALLOWED", (mute("setRingerMode", mapOf("mode" to 1)) as Reply.Error).code)

        shadowOf(context.getSystemService(NotificationManager::class.java)!!).setNotificationPolicyAccessGranted(true)
        assertEquals(Reply.Success(true), mute("isNotificationPolicyAccessGranted"))
        assertEquals(Reply.Success(true), mute("setRingerMode", mapOf("mode" to 2)))
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, context.getSystemService(AudioManager::class.java)!!.ringerMode)
        assertEquals(Reply.Success(2), mute("getRingerMode"))
        // without a mode, NORMAL
        assertEquals(Reply.Success(true), mute("setRingerMode", emptyMap<String, Int>()))
        assertEquals(Reply.Success(0), mute("getRingerMode"))
    }

    @Test
    fun openNotificationPolicySettingsStartsTheSettingsScreen() {
        assertEquals(Reply.Success(null), mute("openNotificationPolicySettings"))
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(context).nextStartedActivity.action)
    }
}
