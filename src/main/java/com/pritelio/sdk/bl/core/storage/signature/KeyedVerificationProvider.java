/*
 * Verification tied to one key, with a capability flag, an optionally null public key string, and
 * a verify call that declares java.security failures.
 */
package com.pritelio.sdk.bl.core.storage.signature;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface KeyedVerificationProvider {

  boolean canVerify();

  @Nullable
  String getPublicKey();

  boolean verify(@NotNull final byte[] data, @NotNull final byte[] signature) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException;

}
