/*
 * Resolves a passphrase from its identifier and passes the resolved string to the callback.
 */
package com.pritelio.sdk.recover;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public interface PritelioPassphraseResolver {
    void resolve(
            @NotNull String passphraseId,
            @NotNull Function1<? super String, Unit> onResolved);
}
