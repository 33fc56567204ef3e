// Stand-in for the Flutter engine's EventChannel (the engine is not served here).
package io.flutter.plugin.common;

/**
 * EventSink here has no methods; Flutter's has success, error and endOfStream.
 */
public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    /**
     * Where a stream's events go; the plug-ins here only keep it.
     */
    public interface EventSink {
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler);
    }
}
