/*
 * Signs and verifies data with a key chosen by alias on each call, unlike the Keyed providers,
 * which are bound to one key.
 */
package com.pritelio.sdk.bl.core.storage.signature;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SignatureProvider {

  boolean verify(@NotNull final String alias, @NotNull final byte[] data, @NotNull final byte[] signature) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException;

  void sign(@NotNull final String alias, @NotNull final byte[] data, @NotNull final SignatureResult callback);

  /**
   * The Continuation overload is the Java signature of a Kotlin suspend sign that resumes with a
   * SignedResult.
   */
  @Nullable
  Object sign(@NotNull final String alias, @NotNull final byte[] data, @NotNull final Continuation<? super SignedResult> continuation);

}
