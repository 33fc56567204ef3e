// Stand-in for the Flutter engine's BinaryMessenger (the engine is not served here). There is no
// codec: channels pass the Java objects that Flutter's standard codec would give.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * Sets the handler of a named channel, a MethodCallHandler or a StreamHandler; null clears it.
     */
    void setMessageHandler(String channel, Object handler);

    /**
     * A call from the plug-ins to the Dart side on a named channel.
     */
    void send(String channel, MethodCall call);
}
