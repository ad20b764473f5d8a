package com.selriro.android

import android.os.Handler
import android.os.Looper
import com.pritelio.client.preferences.preferences.MemoryPreference
import com.pritelio.sdk.Pritelio
import com.pritelio.sdk.bl.core.storage.StorageManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Shadows.shadowOf
import standin.keystore.HostProviders

/**
 * The host's part of the app: starts MainActivity under Robolectric and plays its Dart side, which
 * sends method calls to the plug-ins, keeps the keys that the SDK plug-in stores and hands the SDK's
 * outgoing messages to the backend stand-in.
 */
class DartSide(private val backend: (String) -> String) {
    /** The Dart side's key store: key id to the key's bytes, as the last storeMPCKeys gave them. */
    val keys = HashMap<String, ArrayList<Byte>>()
    /** When set, the Dart side fails every getMPCKeys and storeMPCKeys call. */
    var keyCallsFail = false
    val activity: MainActivity
    private val messenger: BinaryMessenger
    private val network = Executors.newCachedThreadPool()

    init {
        HostProviders.install()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        messenger = activity.flutterEngine.dartExecutor
        messenger.setDartHandler("pritelio_ncw_sdk") { call, result ->
            // Key calls are answered later on the main thread, as Flutter does; a store replaces the whole set.
            val main = Handler(Looper.getMainLooper())
            when (call.method) {
                "getMPCKeys" -> HashMap(keys).let { stored -> main.post { if (keyCallsFail) result.error("failed", "no key store", null) else result.success(stored) } }
                "storeMPCKeys" -> if (keyCallsFail) main.post { result.error("failed", "no key store", null) } else {
                    keys.clear()
                    (call.arguments as Map<*, *>).forEach { (id, bytes) -> keys[id as String] = ArrayList((bytes as ByteArray).toList()) }
                    main.post { result.success(true) }
                }
                // The backend answers later, as a server does; the reply comes back on the main thread.
                "handleOutgoingMessage" -> network.execute {
                    val answer = backend(call.arguments as String)
                    main.post { result.success(answer) }
                }
                else -> result.notImplemented()
            }
        }
    }

    /** Sends a method call on channel and waits, running the main looper, for its reply: null when none came in time. */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMillis: Long = 60_000): Reply? {
        // The plug-ins answer from the SDK's own threads.
        val reply = AtomicReference<Reply>()
        messenger.sendFromDart(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = reply.set(Reply.Success(result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = reply.set(Reply.Error(errorCode, errorMessage))
            override fun notImplemented() = reply.set(Reply.NotImplemented)
        })
        return awaitReply(reply, timeoutMillis)
    }

    /** A call on the SDK plug-in's channel that must succeed: its reply's value. */
    fun sdk(method: String, arguments: Any? = null): Any? =
        call("pritelio_ncw_sdk", method, arguments).let { (it as? Reply.Success ?: throw AssertionError("$method: $it")).value }

    companion object {
        /**
         * A reinstalled app: the SDK's in-memory state and the app's stored data are gone; the next
         * DartSide brings an empty key store and AndroidKeyStore.
         */
        fun reinstallApp(deviceId: String) {
            val context = RuntimeEnvironment.getApplication()
            File(context.applicationInfo.dataDir, "shared_prefs").list()?.forEach { context.getSharedPreferences(it.removeSuffix(".xml"), 0).edit().clear().commit() }
            Pritelio.getInstance(deviceId).clear()
            StorageManager.clear(deviceId)
            MemoryPreference.store.clear()
        }

        /** Waits, running the main looper (the Dart side answers there), for the SDK's callback. */
        fun <T> await(start: ((T) -> Unit) -> Unit): T = await(AtomicReference<T>().also { result -> start { result.set(it) } })

        fun <T> await(result: AtomicReference<T>): T = awaitReply(result, 90_000) ?: error("no callback in time")

        private fun <T> awaitReply(reply: AtomicReference<T>, timeoutMillis: Long): T? {
            val end = System.currentTimeMillis() + timeoutMillis
            while (reply.get() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            return reply.get()
        }
    }

    sealed class Reply {
        data class Success(val value: Any?) : Reply()
        data class Error(val code: String, val message: String?) : Reply()
        object NotImplemented : Reply()
    }
}
