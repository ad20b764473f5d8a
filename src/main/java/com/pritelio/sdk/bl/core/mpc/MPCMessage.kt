/*
 * MPCMessage holds a message whose rawMessage is a JWT, along with id, iat, type and txId fields
 * that Gson maps by their serialized names. Transient lazy properties parse the JWT on first
 * access. payload reads it as an MPCMessagePayload and mpcTransaction reads it as a Transaction.
 * Both first check the outer signature with the JWTVerifier from ServiceLocator, then check the
 * inner and metadata signatures when the payload implements HasPayload. Parsing and verification
 * failures are logged and yield null rather than throwing. isValid checks the required fields, and
 * the companion lists which request types may arrive unsigned.
 */
package com.pritelio.sdk.bl.core.mpc

import androidx.annotation.Keep
import com.auth0.android.jwt.JWT
import com.pritelio.sdk.bl.core.ServiceLocator
import com.pritelio.sdk.bl.core.extensions.HasPayload
import com.pritelio.sdk.bl.core.extensions.HasRequestType
import com.pritelio.sdk.bl.core.extensions.JWTVerifier
import com.pritelio.sdk.bl.core.extensions.gson as gsonExtension
import com.pritelio.sdk.bl.core.extensions.verifyInnerSignature
import com.pritelio.sdk.bl.core.extensions.verifyMetadataSignature
import com.pritelio.sdk.bl.core.storage.models.Transaction
import com.pritelio.sdk.bl.core.utils.Base64Utils
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor and
 * fields missing from JSON keep these defaults; iat uses Long.MIN_VALUE when absent.
 */
@Keep
data class MPCMessage(
    @SerializedName("id")
    val id: String = "",
    @SerializedName("rawMessage")
    val rawMessage: String = "",
    @SerializedName("iat")
    val iat: Long = Long.MIN_VALUE,
    @SerializedName("type")
    val messageType: MessageType? = MessageType.UNKNOWN,
    @SerializedName("txId")
    val txId: String? = null
) {

    /**
     * The delegate field is marked transient so Gson skips it, and lazy computes each value once
     * per instance.
     */
    @delegate:Transient
    val isLink by lazy {
        rawMessage.startsWith("https://")
    }

    @delegate:Transient
    val isLocalLink by lazy {
        rawMessage.startsWith("http://localhost")
    }

    /*
    * This field contains the parsed message
    * */
    @delegate:Transient
    val payload: MPCMessagePayload? by lazy {
        Logger.i("parsing messageType:$messageType")
        val message = rawMessage
        // ServiceLocator must be initialised before payload is first read, because the verifier is
        // fetched at that moment.
        val jwtVerifier: JWTVerifier = ServiceLocator.getInstance().getJwtVerifier()
        val allowedSkipValidationTypes = Companion.allowedSkipValidationTypes
        var parsedPayload: Any? = null
        try {
            // A malformed token throws here; the catch below logs it and payload stays null.
            val jwt = JWT(message)
            val payload =
                jwt.claims["payload"]?.asObject(MPCMessagePayload::class.java)
            val payloadString = gsonExtension.toJson(payload)
            // Index 1 is the base64url payload segment, and the inner checks receive it as
            // received rather than re-serialized.
            val encodePayload = message.split(".")[1]
            if (jwt.signature.isNotEmpty()) {
                val signature =
                    Base64Utils.decodeUrlSafe(jwt.signature)
                val part = message.split(".")
                // The signature covers header.payload exactly as received, so the original
                // segments are rejoined instead of re-encoding the parsed claims.
                val dataToValidate = part[0] + "." + part[1]
                // runCatching turns a verifier exception into false, which lands in the unverified
                // branch.
                val isSignatureVerified = runCatching { jwtVerifier.verifySignature(dataToValidate.toByteArray(), signature) }
                    .onFailure { Logger.e(it, "failed to parse jwt") }
                    .getOrDefault(false)
                if (isSignatureVerified) {
                    Logger.i("Verified message signature")
                    if (payload is HasPayload) {
                        val verifiedInnerSignature = runCatching { verifyInnerSignature(encodePayload, payload) }
                            .onFailure { Logger.e(it, "failed to parse inner signature") }
                            .getOrDefault(false)
                        // Because of the && short-circuit, the metadata signature is checked only
                        // after the inner signature has passed.
                        val verifiedMetadataSignature = verifiedInnerSignature && runCatching { verifyMetadataSignature(encodePayload, payload) }
                            .onFailure { Logger.e(it, "failed to parse meta data signature") }
                            .getOrDefault(false)
                        if (verifiedInnerSignature && verifiedMetadataSignature) {
                            parsedPayload = payload
                        } else {
                            Logger.w("the message could not be verified, verifiedInnerSignature: $verifiedInnerSignature, verifiedMetadataSignature: $verifiedMetadataSignature")
                        }
                    } else {
                        // A payload that does not implement HasPayload is accepted on the outer
                        // signature alone.
                        parsedPayload = payload
                        Logger.i("payload does not have signature")
                    }
                } else {
                    Logger.w("the message could not be verified")
                }
            } else {
                // With no signature, the payload is re-read as HasRequestType and kept only if its
                // requestType is exempt. For example, "MPC_START_SIGNING" is in
                // arrayOfMessageTypesToVerify, so such a message is rejected and payload stays
                // null.
                payloadString?.let { payloadStringNotNull ->
                    val payloadObject = gsonExtension.fromJson(payloadStringNotNull, HasRequestType::class.java)
                    if (payloadObject.requestType in allowedSkipValidationTypes) {
                        parsedPayload = payload
                    } else {
                        Logger.w("expected to find ${payloadObject.requestType} in exempted from validation requests")
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e(e, "Could not read jwt")
        }
        // as? yields null whenever no branch accepted the payload.
        return@lazy parsedPayload as? MPCMessagePayload
    }

    @delegate:Transient
    val mpcTransaction: Transaction? by lazy {
        val message = rawMessage
        val jwtVerifier: JWTVerifier = ServiceLocator.getInstance().getJwtVerifier()
        // The empty array means the unsigned branch never accepts, so a transaction is returned
        // only from a signed token.
        val allowedSkipValidationTypes = emptyArray<String>()
        var parsedPayload: Any? = null
        try {
            val jwt = JWT(message)
            val payload =
                jwt.claims["payload"]?.asObject(Transaction::class.java)
            val payloadString = gsonExtension.toJson(payload)
            val encodePayload = message.split(".")[1]
            if (jwt.signature.isNotEmpty()) {
                val signature =
                    Base64Utils.decodeUrlSafe(jwt.signature)
                val part = message.split(".")
                val dataToValidate = part[0] + "." + part[1]
                val isSignatureVerified = runCatching { jwtVerifier.verifySignature(dataToValidate.toByteArray(), signature) }
                    .onFailure { Logger.e(it, "failed to parse jwt") }
                    .getOrDefault(false)
                if (isSignatureVerified) {
                    Logger.i("Verified message signature")
                    if (payload is HasPayload) {
                        val verifiedInnerSignature = runCatching { verifyInnerSignature(encodePayload, payload) }
                            .onFailure { Logger.e(it, "failed to parse inner signature") }
                            .getOrDefault(false)
                        val verifiedMetadataSignature = verifiedInnerSignature && runCatching { verifyMetadataSignature(encodePayload, payload) }
                            .onFailure { Logger.e(it, "failed to parse meta data signature") }
                            .getOrDefault(false)
                        if (verifiedInnerSignature && verifiedMetadataSignature) {
                            parsedPayload = payload
                        } else {
                            Logger.w("the message could not be verified, verifiedInnerSignature: $verifiedInnerSignature, verifiedMetadataSignature: $verifiedMetadataSignature")
                        }
                    } else {
                        parsedPayload = payload
                        Logger.i("payload does not have signature")
                    }
                } else {
                    Logger.w("the message could not be verified")
                }
            } else {
                payloadString?.let { payloadStringNotNull ->
                    val payloadObject = gsonExtension.fromJson(payloadStringNotNull, HasRequestType::class.java)
                    if (payloadObject.requestType in allowedSkipValidationTypes) {
                        parsedPayload = payload
                    } else {
                        Logger.w("expected to find ${payloadObject.requestType} in exempted from validation requests")
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e(e, "Could not read jwt")
        }
        return@lazy parsedPayload as? Transaction
    }

    @delegate:Transient
    val type: MessageType by lazy {
        // A null messageType, such as an explicit JSON null, is read as UNKNOWN.
        messageType ?: MessageType.UNKNOWN
    }

    /**
     * The checks run in order and only the first failing field is logged; with an empty id and a
     * null txId, only the id warning appears.
     */
    fun isValid(): Boolean {
        return when {
            id.isEmpty() -> {
                Logger.w("Invalid MPCMessage: id is empty")
                false
            }
            txId.isNullOrEmpty() -> {
                Logger.w("Invalid MPCMessage: txId is empty")
                false
            }
            rawMessage.isEmpty() -> {
                Logger.w("Invalid MPCMessage: rawMessage is empty")
                false
            }
            messageType == MessageType.UNKNOWN -> {
                Logger.w("Invalid MPCMessage: messageType is UNKNOWN")
                false
            }
            else -> true
        }
    }

    /**
     * This is a per-instance Gson with ValuedTypeAdapterFactory registered, and it is marked
     * transient so it is not serialized.
     */
    @Transient
    private val gson = GsonBuilder()
        .registerTypeAdapterFactory(ValuedTypeAdapterFactory())
        .create()

    /**
     * The output lists only constructor fields, so logging a message never triggers the lazy JWT
     * parsing.
     */
    override fun toString(): String {
        return "MPCMessage(messageType=$messageType, id='$id', rawMessage='$rawMessage', iat=$iat, txId=$txId)"
    }

    companion object {
        /**
         * These are type names held as strings, because they are compared against the requestType
         * string read from unsigned payloads.
         */
        val arrayOfMessageTypesToVerify = arrayOf(
            MessageType.MPC_START_DERIVED_SETUP.name,
            "MPC_START_SIGNING",
            "MPC_STOP_SIGNING",
            "MPC_START_ADD_DEVICE",
            "MPC_START_SIGNERS_DISCOVERY"
        )

        /**
         * typesOfSigningMessages[2] is also reused as the third entry of phasesOfSigningMessages
         * below.
         */
        val typesOfSigningMessages = arrayOf(
            MessageType.MPC_START_SIGNING,
            MessageType.MPC_STOP_SIGNING,
            MessageType.MPC_START_SIGNERS_DISCOVERY
        )

        val phasesOfSigningMessages: Array<Enum<*>> = arrayOf(
            Phase.MPC_START_SIGNING,
            Phase.MPC_STOP_SIGNING,
            typesOfSigningMessages[2]
        )

        /**
         * This is computed once at class initialisation and holds every MessageType name outside
         * arrayOfMessageTypesToVerify; payload accepts unsigned tokens only for these types.
         */
        val allowedSkipValidationTypes = MessageType.values().map { it.name }.filter { it !in arrayOfMessageTypesToVerify }.toTypedArray()
    }
}
