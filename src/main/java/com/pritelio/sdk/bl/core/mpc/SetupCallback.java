/*
 * Callbacks for setup progress: started with an optional description and code, pending, and
 * complete with its result.
 */
package com.pritelio.sdk.bl.core.mpc;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SetupCallback {
    void onSetupStarted(@Nullable String description, @Nullable Integer code);

    void onSetupPending();

    void onSetupComplete(@NotNull SetupResult result);
}
