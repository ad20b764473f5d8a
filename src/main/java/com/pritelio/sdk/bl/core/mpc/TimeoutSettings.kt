/*
 * Looks up the wait timeout for a message type by asking the type itself.
 */
package com.pritelio.sdk.bl.core.mpc

class TimeoutSettings() {
    fun timeOutForMessageType(messageType: MessageType): Long {
        return messageType.getTimeoutForMessage()
    }
}
