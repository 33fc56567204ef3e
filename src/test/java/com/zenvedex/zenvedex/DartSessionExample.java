/*
 * Starts MainActivity, makes two peripherals advertise, and then plays one whole session with no
 * assertions. It covers every ble_lib method in the order each needs (open, scan, connect,
 * discover, read, write, notify, mtu, close), the wakelock pair on and off, and an expand of the
 * packed firmware resource. Each call idles the main looper, so the reply and any calls the
 * plug-ins make to Dart print under the line of the call that caused them.
 */
package com.zenvedex.zenvedex;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import peripheral.BlePeripheral;

/**
 * Robolectric hosts MainActivity and this example plays the Dart side of a typical
 * session, with the peripheral stand-in advertising. It prints each call, its reply and each call
 * the plug-ins make to Dart. Not part of the test run; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class DartSessionExample {
  private static final String BLE = "com.zenvedex.plugin.method/ble_lib";
  private static final String WAKELOCK = "com.zenvedex.plugin.method/ble_service";
  private static final String SERVICE = "0000FFF0-0000-1000-8000-00805F9B34FB";
  private static final String ADDRESS = "00:11:22:33:44:55";

  private DartExecutor dart;

  /**
   * Formats a value for printing. Byte arrays become hex, showing at most 16 bytes: {1, 2} prints
   * 0x0102, and a 20-byte array prints its first 16 bytes then "... (20 bytes)". Negative bytes
   * still give two digits, since %x treats a Byte as unsigned. Maps and lists are formatted
   * element by element through this method, and anything else goes through String.valueOf, so null
   * prints as null.
   */
  private static String show(Object value) {
    if (value instanceof byte[]) {
      byte[] bytes = (byte[]) value;
      StringBuilder hex = new StringBuilder("0x");
      for (int i = 0; i < Math.min(bytes.length, 16); i++) {
        hex.append(String.format("%02x", bytes[i]));
      }
      return bytes.length > 16 ? hex + "... (" + bytes.length + " bytes)" : hex.toString();
    }
    if (value instanceof Map) {
      return ((Map<?, ?>) value).entrySet().stream().map(e -> e.getKey() + "=" + show(e.getValue()))
          .collect(Collectors.joining(", ", "{", "}"));
    }
    if (value instanceof List) {
      return ((List<?>) value).stream().map(DartSessionExample::show).collect(Collectors.joining(", ", "[", "]"));
    }
    return String.valueOf(value);
  }

  private void call(String channel, String method, Object arguments) {
    System.out.println("Dart -> " + method + " " + show(arguments));
    // Unlike Reply, error() only prints here, so a failing call does not end the session.
    dart.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        System.out.println("   <- " + method + ": " + show(result));
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        System.out.println("   <- " + method + " error " + errorCode + ": " + errorMessage);
      }

      @Override
      public void notImplemented() {
        System.out.println("   <- " + method + ": not implemented");
      }
    });
    // Idling after each call makes asynchronous replies print before the next call's line.
    shadowOf(getMainLooper()).idle();
  }

  /**
   * The uuid is upper-cased to match the ids the plug-in reports; copying into a HashMap is needed
   * because Map.of is immutable and the extra pairs are added afterwards.
   */
  private static Map<String, Object> characteristic(UUID uuid, Object... more) {
    Map<String, Object> map = new HashMap<>(Map.of("deviceId", ADDRESS, "serviceId", SERVICE,
        "characteristicId", uuid.toString().toUpperCase()));
    for (int i = 0; i < more.length; i += 2) {
      map.put((String) more[i], more[i + 1]);
    }
    return map;
  }

  @Test
  public void session() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = activity.getFlutterEngine().getDartExecutor();
    // Calls from the plug-ins to Dart print indented as "Dart <-", under the call that caused
    // them.
    dart.setDartHandler((channel, call) -> System.out.println("   Dart <- " + call.method + " " + show(call.arguments)));
    BlePeripheral peripheral = new BlePeripheral(ADDRESS, "Sensor", UUID.fromString(SERVICE), -48, new byte[] {0x10, 0x20, 0x30});
    peripheral.advertise(BluetoothAdapter.getDefaultAdapter());
    // This peripheral's service is random, so the filtered scan leaves it out.
    new BlePeripheral("66:77:88:99:AA:BB", "Other", UUID.randomUUID(), -70, new byte[] {0})
        .advertise(BluetoothAdapter.getDefaultAdapter());

    call(BLE, "openBluetoothAdapter", null);
    call(BLE, "getBluetoothAdapterState", null);
    call(BLE, "startBluetoothDevicesDiscovery", Map.of("services", List.of(SERVICE)));
    call(BLE, "getBluetoothDevices", null);
    call(BLE, "stopBluetoothDevicesDiscovery", null);
    call(BLE, "createBLEConnection", Map.of("deviceId", ADDRESS));
    call(BLE, "getConnectedBluetoothDevices", null);
    call(BLE, "getBLEDeviceServices", Map.of("deviceId", ADDRESS));
    call(BLE, "getBLEDeviceCharacteristics", Map.of("deviceId", ADDRESS, "serviceId", SERVICE));
    call(BLE, "readBLECharacteristicValue", characteristic(BlePeripheral.READABLE));
    call(BLE, "writeBLECharacteristicValue", characteristic(BlePeripheral.WRITABLE, "value", new byte[] {(byte) 0xca, (byte) 0xfe}));
    call(BLE, "notifyBLECharacteristicValueChange", characteristic(BlePeripheral.NOTIFYING, "state", true));
    System.out.println("Peripheral notifies 0x0102");
    // Nothing calls the plug-in here; the notification goes to Dart as a valueUpdate once the
    // looper idles.
    peripheral.pushNotification(new byte[] {1, 2});
    shadowOf(getMainLooper()).idle();
    call(BLE, "getBluetoothDeviceAndroidMtu", Map.of("deviceId", ADDRESS, "mtu", 185));
    call(BLE, "closeBLEConnection", Map.of("deviceId", ADDRESS));
    call(BLE, "closeBluetoothAdapter", null);

    // The wakelock methods sit on their own channel; enabling, querying, disabling and querying
    // again shows the flag both ways.
    call(WAKELOCK, "wakelock", Map.of("enable", true));
    call(WAKELOCK, "wakelockIsEnabled", null);
    call(WAKELOCK, "wakelock", Map.of("enable", false));
    call(WAKELOCK, "wakelockIsEnabled", null);

    // The reply is the expanded bytes, printed as hex cut to 16 bytes.
    String packed = DartSessionExample.class.getResource("/firmware/firmware.lzw").getPath();
    call("tbb_lzw", "expand", Map.of("input", packed));
  }
}
