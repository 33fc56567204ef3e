/*
 * Exposes a keep-screen-on switch to Flutter over a method channel, plus an event channel whose
 * listeners are kept by their listen argument. Registration builds the plugin and wires both
 * channels to it. onMethodCall then answers "wakelock" by adding or clearing the window's
 * keep-screen-on flag, and "wakelockIsEnabled" by reporting whether that flag is set.
 */
package ble.wakelock;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

public class BleWakelockPlugin implements MethodChannel.MethodCallHandler,EventChannel.StreamHandler, FlutterPlugin {

    /**
     * Gives the activity whose window flags are read and changed; it is set only by the
     * constructor.
     */
    private PluginRegistry.Registrar registrar;
    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    /**
     * Sinks from onListen, keyed by the listen argument's string, or "null" when there is no
     * argument; a second listen with the same key replaces the earlier sink.
     */
    private Map<String, EventChannel.EventSink> eventSinks = new HashMap<>();
    /**
     * Each incoming call's result is stored under its method name, or "null" for an empty name, so
     * a later call with the same name overwrites the entry.
     */
    private Map<String, MethodChannel.Result> pendingResults = new HashMap<>();

    private BleWakelockPlugin(PluginRegistry.Registrar registrar) {

        this.registrar = registrar;
    }

    private void setupChannels(BinaryMessenger messenger){
        methodChannel = new MethodChannel(messenger, "com.zenvedex.plugin.method/ble_service");
        eventChannel = new EventChannel(messenger, "com.zenvedex.plugin.event/ble_service");

        eventChannel.setStreamHandler(this);
        methodChannel.setMethodCallHandler(this);
    }

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        BleWakelockPlugin plugin = new BleWakelockPlugin(registrar);
        plugin.setupChannels(registrar.messenger());
    }

    private boolean isScreenOn()
    {
        // True when the keep-screen-on bit is among the window's current layout flags; other bits
        // set alongside it do not change the nonzero result of the AND.
        return (registrar.activity().getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0;
    }


    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Uses the engine's Dart executor as the messenger, so the same channel names as
        // registerWith are bound.
        setupChannels(binding.getFlutterEngine().getDartExecutor());
    }

    @Override
    public void onCancel(Object o) {
        // Builds the key the same way as onListen, so the sink stored for this argument is the one
        // dropped.
        eventSinks.remove(o != null ? o.toString() : "null");
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Handlers are cleared before the references are dropped, so no further calls or listens
        // reach this instance.
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
        eventChannel.setStreamHandler(null);
        eventChannel = null;
    }

    @Override
    public void onListen(Object o, EventChannel.EventSink sink) {
        eventSinks.put(o != null ? o.toString() : "null", sink);
    }

    //方法调用处理
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

        String key = (call.method.length() > 0) ? call.method : "null";
        pendingResults.put(key, result);
        //保持屏幕常亮
        if (call.method.equals("wakelock")) {
            // The "enable" argument is unboxed here, so it must be present as a boolean.
            boolean enable = call.argument("enable");
            boolean isScreenOn = isScreenOn();
            // The flag is touched only when its state differs, so repeated enable or disable calls
            // leave the window unchanged.
            if(enable) {
                if(!isScreenOn) {
                    registrar.activity().getWindow().addFlags(FLAG_KEEP_SCREEN_ON);
                }
            } else {
                if(isScreenOn) {
                    registrar.activity().getWindow().clearFlags(FLAG_KEEP_SCREEN_ON);
                }
            }
            result.success(null);
        } else if (call.method.equals("wakelockIsEnabled")) {
            result.success(isScreenOn());
        } else {
            result.notImplemented();
        }

    }
}
