// Stand-in for the Flutter engine's io.flutter.Log (the engine is not served here): passes on to
// android.util.Log.
package io.flutter;

public final class Log {
    private Log() {
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }
}
