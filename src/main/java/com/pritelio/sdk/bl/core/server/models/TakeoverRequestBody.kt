/*
 * Builds the signed body of a takeover request. sign serializes a TakeoverPayload with Gson, signs
 * those JSON bytes through a KeyedSignatureProvider, and stores both the JSON and the hex
 * signature on this same instance, which it then returns.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.client.preferences.base.toHexString
import com.pritelio.sdk.bl.core.mpc.ErrorSigning
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.bl.core.storage.signature.SignedResult
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import kotlinx.coroutines.runBlocking

@Keep
data class TakeoverRequestBody(
    @SerializedName("requestParamsJson")
    var requestParamsJson: String? = null,
    @SerializedName("paramSignature")
    var paramSignature: String? = null
) {
    fun sign(keyedSignerProvider: KeyedSignatureProvider, payload: TakeoverPayload): TakeoverRequestBody {
        // An empty PEM key is rejected before anything is serialized or signed.
        if (payload.publicKeyPem.isEmpty()) {
            Logger.i("There is nothing to sign")
            throw ErrorSigning.INSTANCE
        }

        // runBlocking holds the calling thread until signing ends. requestParamsJson is set even
        // if signing then fails, and it is exactly the JSON whose bytes were signed.
        runBlocking {
            val payloadJson = Gson().toJson(payload)
            val signedResult: SignedResult? = keyedSignerProvider.sign(payloadJson.toByteArray())

            requestParamsJson = payloadJson
            signedResult?.signedPayload?.toHexString()
        }?.let {
            if (it.isEmpty()) {
                throw ErrorSigning.INSTANCE
            }
            this.paramSignature = it
            return this
        } ?: throw ErrorSigning.INSTANCE
    }
}
