// Stand-in for the Flutter engine's v1 FlutterActivity (the engine is not served here): an
// Activity with one engine that is the PluginRegistry. Every Registrar hands out the activity and
// the engine's DartExecutor.
package io.flutter.app;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

public class FlutterActivity extends Activity implements PluginRegistry {
    private final FlutterEngine flutterEngine = new FlutterEngine();

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        // Hands out a new registrar for any key, even one already used; Flutter's v1 registry
        // throws on a reused key.
        return new Registrar() {
            @Override
            public Activity activity() {
                return FlutterActivity.this;
            }

            @Override
            public Context context() {
                return FlutterActivity.this;
            }

            @Override
            public BinaryMessenger messenger() {
                return flutterEngine.getDartExecutor();
            }
        };
    }
}
