/*
 * Shared singleton error with the message "Error Signing"; the private constructor allows no other
 * instances.
 */
package com.pritelio.sdk.bl.core.mpc;

import org.jetbrains.annotations.NotNull;

public final class ErrorSigning extends MPCMessageError {
    @NotNull
    public static final ErrorSigning INSTANCE = new ErrorSigning();

    private ErrorSigning() {
        super("Error Signing");
    }
}
