package com.pritelio.client.mpcwrapper;

import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import org.jetbrains.annotations.NotNull;

public interface KeyPairImporter {
    /**
     * Declares KeyStoreException for when the pair and certificate can't be stored.
     */
    void importKeyPair(@NotNull KeyPair keyPair, @NotNull X509Certificate certificate) throws KeyStoreException;
}
