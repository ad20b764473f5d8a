/*
 * A deferred log message that builds the device id, response body and error text only when
 * invoked.
 */
package com.pritelio.sdk.bl.core.server

class PlayerCertificateFirstLogMessage(private val deviceId: String, private val responseBody:String?, private val errorMessage:String?):()->String {
    override fun invoke(): String {
        return "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage"
    }
}
