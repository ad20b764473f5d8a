/*
 * Single shared error instance with the message "Invalid response"; the private constructor
 * prevents creating more.
 */
package com.pritelio.sdk.bl.core.mpc;

import org.jetbrains.annotations.NotNull;

public final class InvalidResponse extends MPCMessageError {
    @NotNull
    public static final InvalidResponse INSTANCE = new InvalidResponse();

    private InvalidResponse() {
        super("Invalid response");
    }
}
