/*
 * Bridges a Flutter method channel named "flutter_mute" to Android's audio and notification-policy
 * services. onAttachedToEngine builds the audio and intent service wrappers from system services
 * and registers this object as the call handler. onMethodCall sends each incoming method name to a
 * helper, and that helper answers through the Result. A ringer-mode change first checks
 * notification policy access and replies with an error if access is missing. onDetachedFromEngine
 * unregisters the handler and drops the services and context, so later calls made through `?.` do
 * nothing.
 */
package com.github.calbenia.flutter_mute

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager

import com.github.calbenia.flutter_mute.data.AudioManagerServiceImpl
import com.github.calbenia.flutter_mute.data.IntentManagerServiceImpl
import com.github.calbenia.flutter_mute.domain.AudioManagerService
import com.github.calbenia.flutter_mute.domain.IntentManagerService
import com.github.calbenia.flutter_mute.entities.RingerMode
import com.github.calbenia.flutter_mute.utils.ErrorUtil

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterMutePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Assigned only in onAttachedToEngine, so reading it before attach throws.
     */
    private lateinit var channel: MethodChannel

    /**
     * These are nullable so that detach can release them, and every use goes through `?.` or a
     * null check.
     */
    private var context: Context? = null
    private var audioManagerService: AudioManagerService? = null
    private var intentManagerService: IntentManagerService? = null

    /**
     * Queries the current ringer mode of the device and replies to the Flutter layer
     * with its index
     *
     * @param result the result of the Flutter's method call
     */
    private fun replyRingerMode(result: MethodChannel.Result) {
        // This is null when the service has been released by detach or when the service reports no
        // mode.
        val ringerMode = audioManagerService?.currentRingerMode

        // ...then replying if that's not considered available for the current device
        if (ringerMode == null) {
            result.error(
                "UNAVAILABLE", "Unable to get ringer mode for the current device", ErrorUtil.ServiceUnavailable.errorDetails
            )
            return
        }

        // ...otherwise replying with the ringer mode index
        result.success(ringerMode.index)
    }

    /**
     * Replies with an error when policy access is missing. Otherwise it asks the service to set
     * the mode and replies true, and that reply does not report whether the platform applied the
     * mode.
     */
    private fun applyRingerMode(result: MethodChannel.Result, mode: RingerMode) {
        // replying with error if user did not allow change of ringer state for current device...
        if (!isPolicyAccessGranted()) {
            result.error(
                "NOT ALLOWED", "Do not disturb permissions not enabled for current device!", ErrorUtil.InvalidPermission.errorDetails
            )
            return
        }

        // ...otherwise asking platform to apply the requested ringer mode and replying positively
        audioManagerService?.setRingerMode(mode)

        result.success(true)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val context = flutterPluginBinding.applicationContext
        audioManagerService = AudioManagerServiceImpl(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        intentManagerService = IntentManagerServiceImpl(
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        )
        this.context = context
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_mute")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        audioManagerService = null
        intentManagerService = null
        context = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isNotificationPolicyAccessGranted" -> replyPolicyAccessGranted(result)
            "getRingerMode" -> replyRingerMode(result)
            "setRingerMode" -> {
                // A missing "mode" argument falls back to NORMAL's index. The number maps back by
                // position in RingerMode.entries, so 0 selects the first declared entry, and the
                // Dart side must use the same order.
                val ringerMode = call.argument<Int>("mode") ?: RingerMode.NORMAL.index
                applyRingerMode(result, RingerMode.entries[ringerMode])
            }
            "openNotificationPolicySettings" -> {
                // Opens the policy settings screen with the stored application context, then
                // replies null whatever the outcome.
                intentManagerService?.launchSettings(context!!)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun replyPolicyAccessGranted(result: MethodChannel.Result) {
        result.success(isPolicyAccessGranted())
    }

    /**
     * A missing intent service, before attach or after detach, counts as access not granted.
     */
    private fun isPolicyAccessGranted(): Boolean  = intentManagerService?.isAccessGranted() ?: false
}
