/*
 * Signs and verifies data with keys from a JCA KeyStore, the Android one by default, using the JCA
 * name of the given SignatureAlgorithm. The key store is loaded once at construction, and a load
 * failure is only logged. The callback form of sign looks up the private key and reports error
 * code 101 when no private key is found. Otherwise it runs initSign, update and sign, then passes
 * the bytes through the algorithm's getSignature transform. The suspend form of sign wraps the
 * callback form in a cancellable coroutine.
 */
package com.pritelio.sdk.bl.core.storage.signature

import com.pritelio.client.preferences.base.KeyResult
import com.pritelio.sdk.bl.logger.Logger
import java.io.Serializable
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.Certificate
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class Signer(
    private val signatureAlgorithm: SignatureAlgorithm,
    private val keyStoreProvider: String = "AndroidKeyStore"
) : SignatureProvider, Serializable {
    /**
     * This is created eagerly, so construction throws if no key store of this type is available.
     */
    private val keyStore: KeyStore = KeyStore.getInstance(keyStoreProvider)

    init {
        try {
            // load(null) initialises a store that needs no input stream, and it must succeed
            // before getKey or getCertificate can work.
            keyStore.load(null)
        } catch (e: Exception) {
            Logger.w(e, "error instantiating signer")
        }
    }

    /**
     * Lookup exceptions are returned inside KeyResult instead of thrown; an unknown alias yields a
     * null key with no error.
     */
    fun findKey(keyId: String): KeyResult {
        try {
            return KeyResult(keyStore.getKey(keyId, null), null)
        } catch (e: Exception) {
            Logger.w("Unable to find key for: $keyId")
            return KeyResult(null, e)
        }
    }

    override fun sign(keyId: String, toBeSigned: ByteArray, resultListener: SignatureResult) {
        val keyResult = findKey(keyId)
        // A key that exists but is not a PrivateKey, such as a secret key, is handled the same way
        // as a missing one.
        val key = keyResult.key as? PrivateKey
        if (key == null) {
            Logger.i("$keyId - key is not found")
            Logger.e("Failed to sign message", keyResult.error)
            resultListener.onSignatureResult(
                SignedResult(
                    null,
                    cancelled = false,
                    errorCode = 101
                )
            )
            return
        }
        // Exceptions from getInstance, initSign or sign propagate to the caller, and the listener
        // is not invoked in that case.
        val signature = Signature.getInstance(signatureAlgorithm.algorithm)
        initAndSign(
            signature,
            key,
            toBeSigned,
            this,
            resultListener
        )
    }

    override fun verify(keyId: String, data: ByteArray, signatureData: ByteArray): Boolean {
        val signature = Signature.getInstance(signatureAlgorithm.algorithm)
        // Verification uses the public key of the certificate stored under the same alias.
        signature.initVerify(getCertificate(keyId).publicKey)
        signature.update(data)
        return signature.verify(signatureData)
    }

    override suspend fun sign(keyId: String, toBeSigned: ByteArray): SignedResult {
        return suspendCancellableCoroutine { continuation ->
            sign(keyId, toBeSigned, object : SignatureResult {
                override fun onSignatureResult(result: SignedResult) {
                    // The callback runs synchronously within sign; isActive prevents a resume
                    // after the coroutine has been cancelled.
                    if (continuation.isActive) continuation.resume(result)
                }
            })
        }
    }

    companion object {
        private fun finishSign(
            signature: Signature,
            signer: Signer,
            result: SignatureResult
        ) {
            val signedMessage = signature.sign()
            // Every current SignatureAlgorithm entry's transform returns the array unchanged.
            val signedPayload = signer.signatureAlgorithm.getSignature(signedMessage)
            val signedResult = SignedResult(
                signedPayload = signedPayload,
            )
            result.onSignatureResult(signedResult)
        }

        private fun initAndSign(
            signature: Signature, key: PrivateKey, bytes: ByteArray,
            signer: Signer, result: SignatureResult
        ) {
            signature.initSign(key)
            signature.update(bytes)
            finishSign(
                signature,
                signer,
                result
            )
        }
    }

    fun getCertificate(keyId: String): Certificate {
        return keyStore.getCertificate(keyId)
    }

}
