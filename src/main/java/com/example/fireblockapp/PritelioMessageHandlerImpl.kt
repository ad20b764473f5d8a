/*
 * Forwards each outgoing SDK message payload to Flutter over a MethodChannel and passes Flutter's
 * reply back through the SDK's response or error callback. Exactly one of the three Result methods
 * runs for each call. invokeMethod only sends the call, so the reply arrives later and the
 * callbacks can run after handleOutgoingMessage has returned.
 */
package com.example.fireblockapp

import android.content.Context
import android.util.Log
import com.pritelio.sdk.messages.PritelioMessageHandler
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class PritelioMessageHandlerImpl(
    private val deviceId: String,
    private val storageManager: StorageManager,
    private val context: Context,
    private val channel:MethodChannel
) : PritelioMessageHandler, CoroutineScope {

    /**
     * This parent job is joined with Dispatchers.IO in coroutineContext, but runBlocking below
     * does not run in this scope.
     */
    private val job = Job()

    override fun handleOutgoingMessage(
        payload: String,
        responseCallback: (String) -> Unit,
        errorCallback: (String) -> Unit
    ) {
        // Blocks the caller until the Flutter side has been invoked on the main thread
        try {
            // runBlocking holds the calling thread until withContext has finished posting the call
            // on the main dispatcher.
            runBlocking {
                withContext(Dispatchers.Main) {
                    channel.invokeMethod("handleOutgoingMessage", payload, object : MethodChannel.Result {
                        override fun success(result: Any?) {

                            // Any result is turned into a string, so a null reply reaches the SDK
                            // as the text "null".
                            responseCallback("$result")
                        }
                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                            Log.e("error", "errorCode: " + errorCode + ", errorMessage: " + errorMessage)
                            // Flutter's error code and message go only to the log, and the SDK
                            // receives a fixed message tagged with the device id.
                            errorCallback("$deviceId - Failed --- to call invoke Api");
                        }
                        override fun notImplemented() {
                            errorCallback("$deviceId - Failed --- Api not implemented");
                        }
                    })
                }
            }
        }
        catch (e: Exception) {
            // An exception here is only logged, so neither callback runs for that payload.
            Log.d("fireblock","$deviceId - exepction ==== $e");
        }
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job
}
