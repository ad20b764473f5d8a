/*
 * Contract for one step of an authentication flow: it reports its step name and context, can
 * finish as a suspending call, and can abort, pause or authenticate.
 */
package com.pritelio.sdk.bl.auth;

import android.content.Context;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AuthStepCompletion {
    @NotNull String getCurrentStepName();
    @Nullable Object finishStep(@NotNull Continuation<? super Unit> continuation);
    @NotNull Context getContext();
    void abort();
    void authenticate();
    void pauseAuth();
}
