/*
 * Callbacks around handling one message: a check whether it is handled, plus notices for begin,
 * completion with takeover data, and error.
 */
package com.pritelio.sdk.bl.takeover;

import com.pritelio.sdk.bl.core.mpc.MPCMessage;

import org.jetbrains.annotations.NotNull;

public interface TakeoverMessageHandlerCallback {
    boolean isMessageHandled(@NotNull MPCMessage message);
    void onBeginHandleMessage(@NotNull MPCMessage message);
    void onCompleteHandleMessage(@NotNull MPCMessage message, @NotNull TakeoverData takeoverData);
    void onErrorHandleMessage(@NotNull MPCMessage message);
}
