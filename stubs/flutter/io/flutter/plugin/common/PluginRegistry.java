// Stand-in for the Flutter engine's v1 PluginRegistry (the engine is not served here).
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

public interface PluginRegistry {
    Registrar registrarFor(String pluginKey);

    /**
     * Flutter's Registrar offers many more methods.
     */
    interface Registrar {
        Activity activity();

        Context context();

        BinaryMessenger messenger();
    }
}
