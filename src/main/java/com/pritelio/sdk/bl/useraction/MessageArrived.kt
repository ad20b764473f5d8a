/*
 * Action mpcMessage whose payload is a MessageData of device id and message, turned into JSON;
 * logForCrash is off, so execute skips the info log.
 */
package com.pritelio.sdk.bl.useraction

internal class MessageArrived(
    deviceId: String,
    message: String,
) : UserActionImpl() {

    override val command: String
        get() = "mpcMessage"

    override val data: String =
        gson.toJson(MessageData(deviceId, message))

    @Transient
    override var logForCrash = false
}
