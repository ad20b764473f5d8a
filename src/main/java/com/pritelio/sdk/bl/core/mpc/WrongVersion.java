package com.pritelio.sdk.bl.core.mpc;

import org.jetbrains.annotations.NotNull;

/**
 * Single shared error instance with the message "Unexpected version", created only through the
 * private constructor.
 */
public final class WrongVersion extends MPCMessageError {
    @NotNull
    public static final WrongVersion INSTANCE = new WrongVersion();

    private WrongVersion() {
        super("Unexpected version");
    }
}
