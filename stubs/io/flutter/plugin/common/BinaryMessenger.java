// Stand-in for the Flutter embedding's BinaryMessenger (not served by any registry).
package io.flutter.plugin.common;

import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Carries method calls between the plug-ins and the Dart side, which the host plays: the plug-ins
 * register their handlers with setMessageHandler and call the Dart side with send; the host
 * registers the Dart side's handlers with setDartHandler and calls the plug-ins with sendFromDart.
 * Values pass as they are (no codec) and handlers run on the calling thread.
 */
public class BinaryMessenger {
    private static final String TAG = "BinaryMessenger";
    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

    /** Platform side: the handler of channel's calls from Dart; null clears it. */
    public void setMessageHandler(@NonNull String channel, @Nullable MethodChannel.MethodCallHandler handler) {
        if (handler == null) platformHandlers.remove(channel); else platformHandlers.put(channel, handler);
    }

    /** Platform side: sends call to the Dart side's handler of channel; a null callback drops the reply. */
    public void send(@NonNull String channel, @NonNull MethodCall call, @Nullable MethodChannel.Result callback) {
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        MethodChannel.Result reply = callback != null ? callback : new DroppedReply(channel, call);
        if (handler == null) reply.notImplemented(); else handler.onMethodCall(call, reply);
    }

    /** Dart side (the host): the handler that answers the plug-ins' calls on channel; null clears it. */
    public void setDartHandler(@NonNull String channel, @Nullable MethodChannel.MethodCallHandler handler) {
        if (handler == null) dartHandlers.remove(channel); else dartHandlers.put(channel, handler);
    }

    /** Dart side (the host): sends call to the plug-in's handler of channel; result gets its reply. */
    public void sendFromDart(@NonNull String channel, @NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // No handler answers notImplemented; a handler that throws answers an error, as Flutter does.
        MethodChannel.MethodCallHandler handler = platformHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to handle method call " + call.method, e);
            result.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
    }

    /** The reply to a call sent without a callback: logged, then dropped. */
    private static final class DroppedReply implements MethodChannel.Result {
        private final String call;

        DroppedReply(String channel, MethodCall call) {
            this.call = channel + "/" + call.method;
        }

        @Override
        public void success(@Nullable Object result) {
            Log.d(TAG, call + " answered " + result);
        }

        @Override
        public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
            Log.d(TAG, call + " failed: " + errorCode + " " + errorMessage);
        }

        @Override
        public void notImplemented() {
            Log.d(TAG, call + " is not implemented on the Dart side");
        }
    }
}
