/*
 * Sends outgoing requests through the message handler registered for each device id, merging the
 * handler's success and error callbacks into one (result, error) callback.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.messages.PritelioMessageHandler

object OutgoingMessagesManager {
	private val messageHandlers: MutableMap<String, PritelioMessageHandler> = HashMap()

	fun execute(deviceId: String, request: String, callback: (String?, String?) -> Unit) {
		val messageHandler = messageHandlers[deviceId]

		if(messageHandler == null){
			// With no handler registered, the callback runs at once with a null result.
			callback(null, "missing message handler for deviceId:$deviceId")
		} else {
			messageHandler.handleOutgoingMessage(request, {result -> callback(result, null)}, {error -> callback(null, error)})
		}
	}

	fun setMessageHandler(deviceId: String, messageHandler: PritelioMessageHandler) {
		// Registering again for the same id replaces the earlier handler.
		messageHandlers[deviceId] = messageHandler
	}
}
