/*
 * Names each certificate-holding service by id; every constant carries one process-wide, mutable
 * verifier map keyed by environment.
 */
package com.pritelio.sdk.bl.core.storage

import com.pritelio.sdk.bl.core.storage.preferences.SignatureVerifier

enum class CertificateType(val id: String) {
    ZeeService("zona_service"),
    SigningService("signing_service"),
    PolicyService("policy_service"),
    NCKMSService("nckms");

    var signatureVerifiers = HashMap<String, SignatureVerifier>()
}
