/*
 * Wraps an MPCResponse for sending. reject builds an unsigned response for a refused or failed
 * phase, and signed turns the inner payload into JSON, signs those bytes and stores the hex
 * signature.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.preferences.base.toHexString
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.runBlocking

data class PayloadResponse(
        @SerializedName("payload")
        val payload: MPCResponse
) {

    @Throws(ErrorSigning::class)
    fun signed(
        keyedSignerProvider: KeyedSignatureProvider
    ): PayloadResponse {
        payload.payload ?: Logger.i("There is nothing to sign")
        val json = Gson().toJson(payload.payload)
        // runBlocking blocks the calling thread until the suspending sign call completes.
        val signed = runBlocking { keyedSignerProvider.sign(json.toByteArray()) }
        // The payload is replaced by the exact JSON string that was signed, so a receiver checks
        // the same bytes.
        payload.payload = json
        signed ?: throw ErrorSigning.INSTANCE
        if (signed.signedPayload == null) {
            throw ErrorSigning.INSTANCE
        }
        payload.signature = signed.signedPayload!!.toHexString()
        return this
    }

    companion object {
        fun reject(
            playerId: String,
            transaction: String,
            phase: Phase,
            recipients: ArrayList<String>,
            reason: String? = null
        ): PayloadResponse {
            // Only MPC_ERROR_SIGNING carries txId and a reason, which defaults to
            // ERROR_UNEXPECTED; every other phase sends just the transaction as keyId.
            val payload = when(phase) {
                Phase.MPC_ERROR_SIGNING ->
                    Payload(transaction, transaction, reason ?: "ERROR_UNEXPECTED")
                else ->
                    Payload(transaction)
            }
            val json = Gson().toJson(payload)
            // Every rejection is flagged immediate.
            val metaData = MetaData(true)
            return PayloadResponse(MPCResponse(
                playerId, transaction, phase, json, recipients.toTypedArray(), metaData)
            )
        }
    }
}
