/*
 * Block cipher modes, where each constant stores a hyphenated algorithm name, for example AES_GCM
 * yielding "AES-GCM".
 */
package com.pritelio.sdk.bl.core.server.models;

import org.jetbrains.annotations.NotNull;

public enum BlockMode {
    AES_GCM("AES-GCM"),
    AES_CBC("AES-CBC");

    @NotNull
    private final String algorithm;

    BlockMode(String algorithm) {
        this.algorithm = algorithm;
    }

    @NotNull
    public final String getAlgorithm() {
        return algorithm;
    }
}
