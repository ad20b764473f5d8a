// Stand-in for the Flutter embedding's FlutterFragmentActivity (not served by any registry).
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import androidx.annotation.NonNull;
import io.flutter.embedding.engine.FlutterEngine;

/** An activity that creates a FlutterEngine in onCreate, has the subclass configure it, and destroys it in onDestroy. */
public abstract class FlutterFragmentActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    /** Registers the app's plug-ins with the engine. */
    public abstract void configureFlutterEngine(@NonNull FlutterEngine flutterEngine);

    /** The engine made in onCreate; null before. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        flutterEngine.destroy();
        super.onDestroy();
    }
}
