/*
 * Checks signatures and replaces verification keys for the services in CertificateType, using the
 * per-environment verifiers held by each enum constant. importKey swaps the key for one
 * environment, and verifySignature then consults that service's verifier for every environment.
 */
package com.pritelio.sdk.bl.core.storage

import com.pritelio.client.preferences.base.fromHexString
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException

class CertificateStore {
    companion object {
        const val prefix = "ServiceCertificate"
        val serviceNames = CertificateType.values().map { type -> type.id }

        // Every verifier is tried; the signature is valid if any of them accepts it
        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
        fun verifySignature(service: CertificateType, input: ByteArray, signature: ByteArray): Boolean {
            // The loop does not stop at the first match, so every verifier whose canVerify is true
            // gets called. An empty map, or no usable verifier, returns false.
            var verified = false
            for ((_, verifier) in service.signatureVerifiers) {
                if (verifier.canVerify() && verifier.verify(input, signature)) {
                    verified = true
                }
            }
            return verified
        }
    }

    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun importKey(service: CertificateType, env: String, key: String) {
        // For an environment with no registered verifier nothing happens, and the hex key is not
        // even decoded.
        val verifier = service.signatureVerifiers[env]
        verifier?.remove()
        verifier?.importKey(key.fromHexString())
    }
}
