/*
 * Adds signing to a key-bound verifier, with canSign as a capability check and two sign forms: a
 * callback form and a Kotlin suspend form yielding SignedResult.
 */
package com.pritelio.sdk.bl.core.storage.signature;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface KeyedSignatureProvider extends KeyedVerificationProvider {

  boolean canSign();

  void sign(@NotNull final byte[] data, @NotNull final SignatureResult callback);

  @Nullable
  Object sign(@NotNull final byte[] data, @NotNull final Continuation<? super SignedResult> continuation);

}
