/*
 * Single callback for events; @Keep stops code shrinkers from removing it.
 */
package com.pritelio.sdk.events;

import androidx.annotation.Keep;

import org.jetbrains.annotations.NotNull;

@Keep
public interface PritelioEventHandler {
    void onEvent(@NotNull Event event);
}
