/*
 * Parses key bytes as an X.509 certificate and returns null if parsing throws for any reason;
 * toPublicKey always returns null here, so raw public keys only work through a subclass that
 * overrides it.
 */
package com.pritelio.client.preferences.preferences

import java.io.ByteArrayInputStream
import java.security.PublicKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory

open class CertificateKeyDataConverter: KeyDataConverter {

    override fun toCertificate(key: ByteArray): Certificate? {
        try {
            return CertificateFactory.getInstance("X509")
                .generateCertificate(ByteArrayInputStream(key))
        }catch (throwable: Throwable){
            return null
        }
    }

    override fun toPublicKey(key: ByteArray): PublicKey? {
        return null
    }
}
