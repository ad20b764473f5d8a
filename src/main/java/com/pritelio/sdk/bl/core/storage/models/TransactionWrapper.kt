/*
 * Holds a stored transaction as its raw JWT plus local fields, and turns it into a checked
 * Transaction on first use. The lazy transaction reads the token's payload claim and checks the
 * outer signature with the service-located verifier. If the payload carries its own signatures, it
 * then checks the inner signature and the metadata signature. Any failed check or exception yields
 * null, and unsigned tokens pass only when their request type is in the exemption list. Fields the
 * token doesn't carry are then copied from the wrapper, and the result is kept only if isValid
 * accepts it.
 */
package com.pritelio.sdk.bl.core.storage.models

import com.auth0.android.jwt.JWT
import com.pritelio.sdk.bl.core.ServiceLocator
import com.pritelio.sdk.bl.core.extensions.HasPayload
import com.pritelio.sdk.bl.core.extensions.HasRequestType
import com.pritelio.sdk.bl.core.extensions.gson
import com.pritelio.sdk.bl.core.extensions.verifyInnerSignature
import com.pritelio.sdk.bl.core.extensions.verifyMetadataSignature
import com.pritelio.sdk.bl.core.utils.Base64Utils
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.annotations.SerializedName

@MapWrapper
data class TransactionWrapper(
    @SerializedName("id") @KeyId var id: String = "",
    @SerializedName("jwt") val jwt: String = "",
    @SerializedName("isMpc") val isMpc: Boolean = false,
    @SerializedName("status") val signingStatus: SigningStatus? = SigningStatus.SIGNED_BY_CLIENT,
    @SerializedName("deviceId") var deviceId: String = ""
) {

    /**
     * Gson skips the delegate. The result, null included, is computed once, so later changes to
     * deviceId don't reach the parsed transaction.
     */
    @delegate:Transient
    val transaction: Transaction? by lazy {
        val verifier = ServiceLocator.getInstance().getJwtVerifier()
        var parsed: Any? = null
        // Empty, so every unsigned token is rejected.
        val exceptionMethods = arrayOf<String>(
        )
        try {
            val jwt = JWT(jwt)
            val payload = jwt.claims["payload"]
            parsed = payload?.asObject(Transaction::class.java)
            val transactionPayload = gson.toJson(parsed)
            // The payload segment stays Base64-encoded, because the inner and metadata checks get
            // the encoded text.
            val encodedPayload = this.jwt.split(".")[1]
            if (jwt.signature.isNotEmpty()) {
                val sig: ByteArray = Base64Utils.decodeUrlSafe(jwt.signature)
                // The signed input is the original header and payload text joined by a dot, so it
                // matches the signed bytes; for a token a.b.c this is a.b.
                val signedInput = this.jwt.split(".").take(2)
                    .joinToString(separator = ".")// 0 is header, 1 is payload and 2 signature
                // A thrown exception is logged and counts as failure, because only a true result
                // passes.
                val verificationResult = runCatching { verifier.verifySignature(signedInput.toByteArray(), sig) }
                verificationResult.onFailure { Logger.e(it, "failed to parse jwt") }
                if (verificationResult.getOrNull() != true) {
                    Logger.w("the message could not be verified")
                    parsed = null
                } else {
                    Logger.i("Verified message signature")
                    (parsed as? HasPayload)?.let { payloadObj ->
                        val verifyInnerSignature = runCatching { verifyInnerSignature(encodedPayload, payloadObj) }
                            .onFailure { Logger.e(it, "failed to parse inner signature") }
                            .getOrNull() == true
                        // The metadata check runs only after the inner check succeeds, and both
                        // must be true to keep the payload.
                        val verifyMetadataSignature = if (verifyInnerSignature) {
                            runCatching { verifyMetadataSignature(encodedPayload, payloadObj) }
                                .onFailure { Logger.e(it, "failed to parse meta data signature") }
                                .getOrNull() == true
                        } else {
                            false
                        }
                        if (!verifyInnerSignature || !verifyMetadataSignature) {
                            Logger.w("the message could not be verified, " +
                                    "verifiedInnerSignature: $verifyInnerSignature, " +
                                    "verifiedMetadataSignature: $verifyMetadataSignature"
                            )
                            parsed = null
                        }
                    } ?: Logger.i("payload does not have signature")
                }
            } else {
                // unsigned tokens are only accepted for exempted request types
                val hasRequestType = gson.fromJson(transactionPayload, HasRequestType::class.java)
                // The request type is read from JSON re-serialized from the parsed object.
                if (exceptionMethods.contains(hasRequestType.requestType).not()) {
                    Logger.w("expected to find ${hasRequestType.requestType} in exempted from " +
                            "validation requests")
                    parsed = null
                }
            }
        } catch (ex: Exception) {
            // Any exception, such as a malformed token or a payload that doesn't map to
            // Transaction, drops the result.
            Logger.e(ex, "Could not read jwt")
            parsed = null
        }

        val transaction = parsed as Transaction?
        transaction?.apply {
            isMPC = this@TransactionWrapper.isMpc
            // The issue time is the iat claim in milliseconds, or 0 when that claim is absent.
            iat = JWT(this@TransactionWrapper.jwt).issuedAt?.time ?: 0
            deviceId = this@TransactionWrapper.deviceId
            // This uses the status getter, so a null stored status becomes SIGNED_BY_CLIENT.
            status = this@TransactionWrapper.status
        }.takeIf {
            // A transaction that fails isValid becomes null.
            it?.isValid() == true
        }
    }

    /**
     * This falls back when the stored status is null, for example from JSON holding status null.
     */
    val status: SigningStatus
        get() = signingStatus ?: SigningStatus.SIGNED_BY_CLIENT

    /**
     * This compares the stored signingStatus, not the defaulted status, so null and
     * SIGNED_BY_CLIENT are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TransactionWrapper) return false

        if (id != other.id) return false
        if (jwt != other.jwt) return false
        if (isMpc != other.isMpc) return false
        if (signingStatus != other.signingStatus) return false
        if (deviceId != other.deviceId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + jwt.hashCode()
        result = 31 * result + (if (isMpc) 1 else 0)
        result = 31 * result + (signingStatus?.hashCode() ?: 0)
        result = 31 * result + deviceId.hashCode()
        return result
    }

    /**
     * The JWT and device id are left out of the string.
     */
    override fun toString(): String {
        return "TransactionWrapper(id='$id', isMpc=$isMpc, status=${status})"
    }
}
