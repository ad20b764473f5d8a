// Stand-in for the Flutter embedding's FlutterEngine (not served by any registry).
package io.flutter.embedding.engine;

import android.content.Context;
import androidx.annotation.NonNull;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;

/** Holds the messenger to the Dart side (which the host plays) and the plug-ins attached to it. */
public class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();
    private final PluginRegistry plugins;

    public FlutterEngine(@NonNull Context context) {
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor));
    }

    @NonNull
    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** The messenger between the plug-ins and the Dart side. */
    @NonNull
    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }

    /** Detaches every plug-in. */
    public void destroy() {
        plugins.removeAll();
    }
}
