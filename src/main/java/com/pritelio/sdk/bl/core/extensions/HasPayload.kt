package com.pritelio.sdk.bl.core.extensions

import com.pritelio.sdk.bl.core.ServiceLocator
import com.pritelio.sdk.bl.core.storage.CertificateType

/**
 * A signed payload that names the certificates its inner signature and its metadata signature are
 * checked against. A null certificate type gives no verifier, and the check fails.
 */
interface HasPayload {
    fun metadataVerificationCertificate(): CertificateType?

    fun payloadVerificationCertificate(): CertificateType?

    fun metadataPayloadVerifier(): JWTVerifier? =
        ServiceLocator.getInstance().metadataPayloadVerifier(metadataVerificationCertificate())

    fun payloadVerifier(): JWTVerifier? =
        ServiceLocator.getInstance().payloadVerifier(payloadVerificationCertificate())
}
