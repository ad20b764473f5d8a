/*
 * Callback for a Response<T> result, where onFailure may receive a null Throwable.
 */
package com.pritelio.sdk.bl.core.server;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Callback<T> {

  void onFailure(@Nullable Throwable e);

  void onResponse(@NotNull Response<T> response);

}
