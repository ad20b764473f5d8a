/*
 * Turns JWT strings into typed objects read from their "payload" claim, either directly or behind
 * layered signature checks. fromVerifiedJWT first checks the outer JWT signature with the given
 * verifier. Unsigned tokens pass only if their requestType is in the allow list. For HasPayload
 * objects it then runs verifyInnerSignature and, only if that passes, verifyMetadataSignature;
 * each of these decodes the raw payload segment again. A result is returned only when every
 * applicable check passes, and any exception gives null.
 */
package com.pritelio.sdk.bl.core.extensions

import androidx.annotation.Keep
import com.auth0.android.jwt.JWT
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.client.preferences.base.isNotZeroBytes
import com.pritelio.jsonc.JsonC
import com.pritelio.sdk.bl.core.utils.Base64Utils
import com.pritelio.sdk.bl.logger.Logger

@Keep
inline fun <reified T> String.fromJWT(): T? {
    return try {
        // Only the "payload" claim is mapped, so a token without it yields null, and parse errors
        // are caught below.
        JWT(this).claims["payload"]?.asObject(T::class.java)
    } catch (e: Exception) {
        Logger.e(e, "Could not read jwt")
        null
    }
}

@Keep
inline fun <reified T> String.fromVerifiedJWT(
    allowedSkipValidationTypes: Array<String> = arrayOf(),
    jwtVerifier: JWTVerifier
): T? {
    return try {
        val jwt = JWT(this)
        val obj = jwt.claims["payload"]?.asObject(T::class.java)
        val payloadJson = gson.toJson(obj)
        // This is the second dot-separated segment, still base64url-encoded; the inner and
        // metadata checks decode it themselves.
        val payload = this.split(".")[1]
        val verificationResult =
            if (jwt.signature.isNotEmpty()) {
                val signature = Base64Utils.decodeUrlSafe(jwt.signature)
                // The signed message is the raw header and payload segments joined by a dot, so
                // for "aaa.bbb.ccc" it is "aaa.bbb".
                val message = this.split(".").let { "${it[0]}.${it[1]}" }
                // An exception from the verifier is logged and counts as unverified instead of
                // propagating.
                kotlin.runCatching { jwtVerifier.verifySignature(message.toByteArray(Charsets.UTF_8), signature) }
                    .onFailure { throwable ->
                        Logger.e(throwable, "failed to parse jwt")
                    }.getOrDefault(false).also { verified -> if (verified) Logger.i("Verified message signature") else Logger.w("the message could not be verified") }
            } else {
                // For an unsigned token, the payload is read again as HasRequestType to decide
                // whether it is exempt. Exempt objects return at once and skip the inner checks.
                val exempted = gson.fromJson(payloadJson, HasRequestType::class.java)
                if (allowedSkipValidationTypes.contains(exempted.requestType)) {
                    return obj
                } else {
                    Logger.w("expected to find ${exempted.requestType} in exempted from validation requests")
                    return null
                }
            }
        if (!verificationResult) return null
        // Objects that are not HasPayload carry no inner signature, so they are returned after the
        // outer check alone.
        val verifiedInnerSignature = if (obj is HasPayload) {
            kotlin
                .runCatching { verifyInnerSignature(payload, obj) }
                .onFailure { throwable ->
                    Logger.e(throwable, "failed to parse inner signature")
                }
                .getOrDefault(false)
        } else {
            Logger.i("payload does not have signature")
            return obj
        }

        // The metadata check runs only after the inner signature passes, so a failed inner check
        // never reaches the metadata verifier.
        val verifiedMetadataSignature = if (verifiedInnerSignature) {
            kotlin
                .runCatching {
                    verifyMetadataSignature(payload, obj as HasPayload)
                }
                .onFailure { throwable ->
                    Logger.e(throwable, "failed to parse meta data signature")
                }
                .getOrDefault(false)
        } else {
            false
        }

        return if (verifiedInnerSignature && verifiedMetadataSignature) {
            obj
        } else {
            Logger.w("the message could not be verified, verifiedInnerSignature: $verifiedInnerSignature, verifiedMetadataSignature: $verifiedMetadataSignature")
            null
        }
    } catch (e: Exception) {
        Logger.e(e, "Could not read jwt")
        null
    }
}

/**
 * Decodes the segment and extracts its payload text with JsonC. It then checks the hex "signature"
 * field of the decoded JSON against the payload's UTF-8 bytes, using the object's own
 * payloadVerifier. A missing signature, a missing verifier, or a signature failing isNotZeroBytes
 * gives false.
 */
fun verifyInnerSignature(jwt: String, hasPayload: HasPayload): Boolean {
    val decodedMessage = Base64Utils.decodeUrlSafe(jwt)
    val payLoad = JsonC().getPayloadFromJsonData(decodedMessage)
    val verifier = hasPayload.payloadVerifier()
    val signature = gson.fromJson(decodedMessage.toString(Charsets.UTF_8), HasInnerSignature::class.java)
    val exempted = gson.fromJson(payLoad, HasRequestType::class.java)
    val sig = signature.signature?.fromHexString()
    return if (sig != null && verifier != null && sig.isNotZeroBytes()) {
        verifier.verifySignature(payLoad.toByteArray(Charsets.UTF_8), sig).apply {
            if (this) {
                Logger.i("verified inner signature")
            } else {
                Logger.w("payload not verified for: ${exempted.requestType}")
            }
        }
    } else {
        Logger.w("expected to find signature in ${exempted.requestType}")
        false
    }
}

/**
 * Picks the signature entry whose id matches the id of hasPayload's
 * metadataVerificationCertificate. It then verifies the metadata string's UTF-8 bytes with
 * metadataPayloadVerifier. An empty or null list, no matching entry, or an absent verifier or
 * metadata gives false.
 */
fun verifyMetadataSignature(jwt: String, hasPayload: HasPayload): Boolean {
    val decodedMessage = Base64Utils.decodeUrlSafe(jwt)
    val payLoad = JsonC().getPayloadFromJsonData(decodedMessage)
    val obj = gson.fromJson(payLoad, MetaDataPayload::class.java)
    return if (obj.signature?.isNotEmpty() == true) {
        // If the certificate or its id is null, this matches the first entry whose id is null.
        val matchingSignature = obj.signature?.firstOrNull { it.id == hasPayload.metadataVerificationCertificate()?.id }
        val signature = matchingSignature?.signature?.fromHexString()
        val metadataPayload = obj.metadata?.toByteArray(Charsets.UTF_8)
        val metadataPayloadVerifier = hasPayload.metadataPayloadVerifier()
        return if (metadataPayloadVerifier == null || metadataPayload == null || !signature.isNotZeroBytes() || !metadataPayload.isNotZeroBytes()) {
            Logger.w("payload has meta data signature, but it could not be verified")
            false
        } else if (signature == null) {
            Logger.w("payload has meta data but cant get metadata signature")
            false
        } else {
            metadataPayloadVerifier.verifySignature(metadataPayload, signature).apply {
                if (this) {
                    Logger.i("payload has meta data signature, meta data verified")
                } else {
                    Logger.w("payload has meta data signature, but it failed to be verified")
                }
            }
        }
    } else {
        Logger.w("payload does not have meta data signature")
        false
    }
}
