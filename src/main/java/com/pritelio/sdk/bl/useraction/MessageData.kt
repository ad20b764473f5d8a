/*
 * Pair of device id and message, both empty by default, serialized by MessageArrived.
 */
package com.pritelio.sdk.bl.useraction

data class MessageData (
    val deviceId: String = "",
    val message: String = ""
)
