/*
 * Receives lifecycle events while MPC messages are processed: a handled check, begin, link-begin,
 * complete, error, waiting for the next type, and teardown.
 */
package com.pritelio.sdk.bl.core.mpc;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public interface MPCMessageHandlerCallback {
    boolean isMessageHandled(@NotNull MPCMessage message);

    void onBeginHandleMessage(@NotNull MPCMessage message);

    void onCompleteHandleMessage(@NotNull MPCMessage message);

    void onErrorHandleMessage(@NotNull MPCMessage message);

    /**
     * The response comes with a callback that takes a Boolean outcome and returns Unit.
     */
    void onResponseHandleMessage(@NotNull PayloadResponse response, @NotNull Function1<? super Boolean, Unit> callback);

    void onAwaitNextMessage(@NotNull MessageType messageType);

    void onDestroyed(@NotNull MessageType messageType);

    void onBeginHandleLinkMessage(@NotNull MPCMessage message);
}
