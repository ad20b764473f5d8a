package com.pritelio.sdk.bl.core.server;

import com.pritelio.sdk.bl.core.server.models.Request;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Interceptor {

  /**
   * The result may be null; timeoutCallback is passed in for the implementation to call.
   */
  @Nullable
  String intercept(@NotNull String deviceId, @NotNull Request request, @NotNull final Function0<Unit> timeoutCallback);

}
