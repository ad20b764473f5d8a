/*
 * Approves a transaction with a passphrase given as a char array and reports the result through a
 * callback.
 */
package com.pritelio.sdk.bl.main.base;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public interface ApprovableItemRepository {
    void approveTransaction(
            @NotNull char[] passphrase,
            @NotNull Function1<? super ApprovableItemCallback, Unit> callback);
}
