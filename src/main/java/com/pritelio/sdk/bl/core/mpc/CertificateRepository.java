package com.pritelio.sdk.bl.core.mpc;

import com.pritelio.sdk.bl.core.storage.signature.KeyedVerificationProvider;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CertificateRepository {
    /**
     * Both lookups suspend and deliver their verifier through the continuation; this one chooses
     * the verifier by playerId.
     */
    @Nullable Object playerMessageVerifier(@NotNull String playerId, @NotNull Continuation<? super KeyedVerificationProvider> continuation);
    @Nullable Object getCloudCosignerPlayerCertificate(@NotNull Continuation<? super KeyedVerificationProvider> continuation);
}
