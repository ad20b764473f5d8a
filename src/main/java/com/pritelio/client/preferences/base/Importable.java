package com.pritelio.client.preferences.base;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.spec.InvalidKeySpecException;

import org.jetbrains.annotations.NotNull;

public interface Importable {
	/**
	 * Only this overload declares the algorithm and key-spec exceptions.
	 */
	void importKey(@NotNull byte[] keyEncodedSpec) throws KeyStoreException, NoSuchAlgorithmException, InvalidKeySpecException;
	void importKey(@NotNull Certificate certificate) throws KeyStoreException;
}
