// Stand-in for the Flutter engine's DartExecutor (the engine is not served here): the one
// messenger of an engine. It holds the handler set on each named channel, and gives the Dart side
// its part: calling a method on a channel, listening or cancelling on an event channel, and
// hearing what the plug-ins send. No codec and no threads: values pass as Java objects.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();
    private DartHandler dartHandler;

    /**
     * The Dart side's handler of the calls that the plug-ins make with invokeMethod.
     */
    public interface DartHandler {
        void onMethodCall(String channel, MethodCall call);
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call) {
        if (dartHandler != null) {
            dartHandler.onMethodCall(channel, call);
        }
    }

    public void setDartHandler(DartHandler handler) {
        dartHandler = handler;
    }

    /**
     * The Dart side calls a method; a channel with no handler answers notImplemented.
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        Object handler = handlers.get(channel);
        if (handler instanceof MethodChannel.MethodCallHandler) {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
        } else {
            result.notImplemented();
        }
    }

    /**
     * With no StreamHandler on the channel this throws, whereas Flutter's messenger answers the
     * Dart side with an empty reply.
     */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(arguments, sink);
    }

    public void cancel(String channel, Object arguments) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onCancel(arguments);
    }
}
