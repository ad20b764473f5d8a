/*
 * A Runnable that handles at most one pending takeover message per run, taking the first message
 * the callback has not yet marked as handled. It calls onBeginHandleMessage for that message, and
 * for KEYS_TAKEOVER_SHARES it blocks until mpcSigner.handleTakeoverMessage returns, then passes
 * the resulting TakeoverData to onCompleteHandleMessage. Exceptions are reported through
 * onErrorHandleMessage. Other message types and a null result get the begin callback but neither a
 * completion nor an error callback.
 */
package com.pritelio.sdk.bl.takeover

import com.pritelio.client.preferences.preferences.RSAMemoryPasswordCryptoPreference
import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.mpc.MPCSigner
import com.pritelio.sdk.bl.core.mpc.MessageType
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.runBlocking

internal class TakeoverMessageHandler(
    private val mpcSigner: MPCSigner,
    private val encrypter: RSAMemoryPasswordCryptoPreference,
    private val messages: Array<MPCMessage>,
    private val callback: TakeoverMessageHandlerCallback
) : Runnable {
    override fun run() {
        Logger.i("${mpcSigner.deviceId} - handling next message")
        var data: TakeoverData? = null
        val notHandledMessages =
            messages.filter { message: MPCMessage ->
                !callback.isMessageHandled(message)
            }
        // When every message is already handled, the run returns without calling any callback.
        val message = notHandledMessages.firstOrNull() ?: return
        Logger.i("${mpcSigner.deviceId} - starting to handle Message type:${message.type} id:${message.id}")

        callback.onBeginHandleMessage(message)
        try {
            when (message.type) {
                // runBlocking bridges the suspend call, blocking whichever thread executes this
                // Runnable until it returns.
                MessageType.KEYS_TAKEOVER_SHARES -> data = runBlocking {
                    mpcSigner.handleTakeoverMessage(message, encrypter)
                }

                else -> {
                    Logger.e("${mpcSigner.deviceId} - Unknown message type:${message.type}")
                }
            }
            data?.run {
                completeMessage(message, this)
            }
        } catch (e: Exception) {
            Logger.e(e, "${mpcSigner.deviceId} - onErrorHandleMessage: message:${e.message}, cause:${e.cause}")
            callback.onErrorHandleMessage(message)
        }
    }

    private fun completeMessage(message: MPCMessage, data: TakeoverData) {
        Logger.i("${mpcSigner.deviceId} - completed handling message ${message.type} id:${message.id}")
        callback.onCompleteHandleMessage(message, data)
    }
}
