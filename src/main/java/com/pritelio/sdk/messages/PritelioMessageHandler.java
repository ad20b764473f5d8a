/*
 * Sends an outgoing request string and answers through one of two callbacks: onSuccess takes a
 * response string and onError takes an error string.
 */
package com.pritelio.sdk.messages;

import androidx.annotation.Keep;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

@Keep
public interface PritelioMessageHandler {
    void handleOutgoingMessage(
            @NotNull String request,
            @NotNull Function1<? super String, Unit> onSuccess,
            @NotNull Function1<? super String, Unit> onError);
}
