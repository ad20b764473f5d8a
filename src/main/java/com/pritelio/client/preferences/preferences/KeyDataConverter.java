package com.pritelio.client.preferences.preferences;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.InvalidKeySpecException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface KeyDataConverter {

	/**
	 * Either conversion may return null. toCertificate declares no checked exceptions, so callers
	 * must check for null.
	 */
	@Nullable
	PublicKey toPublicKey(@NotNull byte[] rawPublicKeyData) throws NoSuchAlgorithmException, InvalidKeySpecException;

	@Nullable
	Certificate toCertificate(@NotNull byte[] rawCertificateData);

}
