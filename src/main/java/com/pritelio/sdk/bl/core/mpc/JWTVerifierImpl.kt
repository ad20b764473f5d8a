/*
 * Checks signatures against stored certificates of one fixed type. When a check fails, it logs the
 * failure and marks the shared certificate set as expired before returning false.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.extensions.JWTVerifier
import com.pritelio.sdk.bl.core.storage.CertificateStore
import com.pritelio.sdk.bl.core.storage.CertificateType
import com.pritelio.sdk.bl.logger.Logger

internal class JWTVerifierImpl(private val certificateType: CertificateType) : JWTVerifier {
    override fun verifySignature(input: ByteArray, signature: ByteArray): Boolean {
        val res = CertificateStore.verifySignature(certificateType, input, signature)
        if (!res) {
            Logger.i("${certificateType.name} - could not verify data, re-downloading certificates")
            // Mark certificates as expired so they are downloaded again
            MultiDeviceManager.getInstance().updatedCertificates.setExpired()
        }
        // The result is returned unchanged, and verification is not retried, so this call still
        // fails even after the certificates are expired.
        return res
    }
}
