/*
 * Holds two certificate verifiers, one initialized with the trusted CA and one with the untrusted
 * CA. It picks one of them to check a player's PEM certificate, or uses the trusted one to read
 * its common name.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.mpcwrapper.CertificateVerifierWrapper
import com.pritelio.sdk.bl.logger.Logger

class CertificateFetcher constructor(private val trustedCA: String, private val untrustedCA: String) {
    private val trustedVerifier: CertificateVerifierWrapper = CertificateVerifierWrapper().apply { initialize(trustedCA) }
    private val untrustedVerifier: CertificateVerifierWrapper = CertificateVerifierWrapper().apply {
        initialize(
            untrustedCA,
        )
    }

    /**
     * Any exception from the trusted verifier is logged and becomes a null result.
     */
    fun getCn(pem: String): String? {
        val result = runCatching {
            trustedVerifier.getCn(pem)
        }.onFailure { Logger.e("got exception in getCn", it) }
        return result.getOrNull()
    }

    fun verifyPlayerCertificate(untrusted: Boolean, pem: String): Boolean = if (untrusted) {
        untrustedVerifier.verifyCA(pem)
    } else {
        trustedVerifier.verifyCA(pem)
    }
}
