package com.pritelio.client.mpcwrapper

import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.asn1.x500.style.BCStyle
import org.spongycastle.asn1.x500.style.IETFUtils

/**
 * Checks PEM certificates against the CA certificates given to initialize.
 */
class CertificateVerifierWrapper {
    private var authorities: List<X509Certificate> = emptyList()

    private fun parse(pem: String): List<X509Certificate> =
        CertificateFactory.getInstance("X.509").generateCertificates(pem.byteInputStream()).map { it as X509Certificate }

    /**
     * caPem may hold several PEM certificates; each of them is trusted.
     */
    fun initialize(caPem: String) {
        authorities = parse(caPem)
    }

    /**
     * The subject common name of the first certificate in pem, or null when it has none.
     */
    fun getCn(pem: String): String? {
        val subject = X500Name.getInstance(parse(pem).first().subjectX500Principal.encoded)
        return subject.getRDNs(BCStyle.CN).firstOrNull()?.first?.value?.let { IETFUtils.valueToString(it) }
    }

    /**
     * True when the first certificate in pem is within its validity period and is signed by one of
     * the trusted CA certificates.
     */
    fun verifyCA(pem: String): Boolean {
        val certificate = runCatching { parse(pem).first() }.getOrNull() ?: return false
        if (runCatching { certificate.checkValidity() }.isFailure) return false
        return authorities.any { ca ->
            ca.subjectX500Principal == certificate.issuerX500Principal &&
                runCatching { certificate.verify(ca.publicKey) }.isSuccess
        }
    }
}
