/*
 * Describes one backend environment: its host, name, log tag, trusted and untrusted certificates,
 * a certificate fetcher, and whether it is the default.
 */
package com.pritelio.sdk.bl.core.environment;

import com.pritelio.sdk.bl.core.mpc.CertificateFetcher;

import org.jetbrains.annotations.NotNull;

public interface Environment {
    @NotNull String getLogTag();
    @NotNull String envIndicator();
    @NotNull String host();
    @NotNull String env();
    @NotNull String trustedCertificate();
    @NotNull String untrustedCertificate();
    @NotNull CertificateFetcher certificateFetcher();
    boolean isDefault();
}
