/*
 * Checks a signature over raw bytes, returning a boolean or throwing the standard key, algorithm
 * or signature exceptions.
 */
package com.pritelio.sdk.bl.core.extensions;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import org.jetbrains.annotations.NotNull;

public interface JWTVerifier {
    boolean verifySignature(@NotNull byte[] data, @NotNull byte[] signature) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException;
}
