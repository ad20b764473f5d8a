/*
 * Holds one environment's settings, returns each through the Environment getters, and builds one
 * certificate fetcher from the two certificate strings.
 */
package com.pritelio.sdk.bl.core.environment

import android.content.Context
import com.pritelio.sdk.bl.core.mpc.CertificateFetcher

/**
 * As a data class, equals and hashCode compare all eight constructor values, context included, but
 * never the fetcher.
 */
internal data class EnvironmentImpl(
    private val context: Context,
    private val env: String,
    private val isDefault: Boolean,
    private val envIndicator: String,
    private val host: String,
    private val trustedCertificate: String,
    private val untrustedCertificate: String,
    private val logTag: String,
) : Environment {
    /**
     * Built once per instance, so every certificateFetcher call returns the same object.
     */
    private val fetcher = CertificateFetcher(trustedCertificate, untrustedCertificate)

    override fun getLogTag() = logTag

    override fun env() = env

    override fun isDefault() = isDefault

    override fun envIndicator() = envIndicator

    override fun host() = host

    override fun trustedCertificate() = trustedCertificate

    override fun untrustedCertificate() = untrustedCertificate

    override fun certificateFetcher() = fetcher
}
