/*
 * Default ServiceLocator: builds takeover repositories on demand and supplies JWT verifiers, one
 * shared for ZeeService and a new one per call for a given certificate type.
 */
package com.pritelio.sdk.bl.core

import android.content.Context
import com.pritelio.client.preferences.preferences.RSAMemoryPasswordCryptoPreference
import com.pritelio.sdk.bl.core.extensions.JWTVerifier
import com.pritelio.sdk.bl.core.mpc.JWTVerifierImpl
import com.pritelio.sdk.bl.core.storage.CertificateType
import com.pritelio.sdk.bl.takeover.TakeoverRepo

open class ServiceLocatorImpl : ServiceLocator {

    /**
     * Built once per locator and returned by every getJwtVerifier call.
     */
    private val zeeServiceVerifier: JWTVerifier = JWTVerifierImpl(CertificateType.ZeeService)

    override fun getTakeoverRepo(context: Context, deviceId: String): TakeoverRepo {
        val takeoverPreference = RSAMemoryPasswordCryptoPreference(
            context,
            deviceId,
            "takeoverKey"
        )
        return TakeoverRepo(takeoverPreference)
    }

    override fun getJwtVerifier(): JWTVerifier {
        return zeeServiceVerifier
    }


    /**
     * A null type yields null; otherwise a new verifier is built on each call, not cached.
     */
    override fun metadataPayloadVerifier(payloadCertificateType: CertificateType?): JWTVerifier? =
        payloadCertificateType?.let { JWTVerifierImpl(it) }


    /**
     * Same rule as metadataPayloadVerifier.
     */
    override fun payloadVerifier(payloadCertificateType: CertificateType?): JWTVerifier? =
        payloadCertificateType?.let { JWTVerifierImpl(it) }

}
