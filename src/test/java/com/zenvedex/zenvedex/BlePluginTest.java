/*
 * Drives the BLE plug-in as the Dart side would. Each test calls a method on the ble_lib channel
 * through the activity's DartExecutor, idles the main looper so that anything the plug-in posted
 * runs, and checks the reply, while every call the plug-in makes to Dart is kept in toDart. Most
 * tests build state in a fixed order: open the adapter, scan with a SERVICE filter, connect, then
 * discover services. Later methods answer with error codes when an earlier step is missing.
 * Failures come back as success maps carrying a string code, and Reply fails the test on any
 * error() reply.
 */
package com.zenvedex.zenvedex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import peripheral.BlePeripheral;

/**
 * BlePlugin's methods as the Dart side calls them through MainActivity's messenger, against two
 * advertising peripherals, of which a scan for SERVICE keeps the second out.
 */
@RunWith(RobolectricTestRunner.class)
public class BlePluginTest {
  /**
   * Channel the BLE plug-in must handle; under any other name the executor finds no handler and
   * answers notImplemented.
   */
  private static final String BLE = "com.zenvedex.plugin.method/ble_lib";
  /**
   * Only SERVICE is ever put in the scan filter; OTHER_SERVICE belongs to the second peripheral
   * and serves the 10004 case.
   */
  private static final String SERVICE = "0000FFF0-0000-1000-8000-00805F9B34FB";
  private static final String OTHER_SERVICE = "0000180F-0000-1000-8000-00805F9B34FB";
  private static final String ADDRESS = "00:11:22:33:44:55";
  /**
   * Upper-cased because the tests expect characteristic ids in that form, both in what the plug-in
   * reports and in what is passed back to it.
   */
  private static final String READABLE = BlePeripheral.READABLE.toString().toUpperCase();
  private static final String WRITABLE = BlePeripheral.WRITABLE.toString().toUpperCase();
  private static final String NOTIFYING = BlePeripheral.NOTIFYING.toString().toUpperCase();

  private DartExecutor dart;
  /**
   * Every call the plug-ins send to Dart, in order of sending; sent() filters it by method, and a
   * test may clear it to count only later calls.
   */
  private final List<MethodCall> toDart = new ArrayList<>();
  private BlePeripheral peripheral;
  private BlePeripheral other;

  /**
   * Runs before each test. It builds a new activity, routes calls to Dart into toDart, and makes
   * both peripherals advertise on the default adapter before any scan starts.
   */
  @Before
  public void startApp() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = activity.getFlutterEngine().getDartExecutor();
    dart.setDartHandler((channel, call) -> toDart.add(call));
    peripheral = new BlePeripheral(ADDRESS, "Sensor", UUID.fromString(SERVICE), -40, new byte[] {1, 2, 3});
    other = new BlePeripheral("66:77:88:99:AA:BB", "Battery", UUID.fromString(OTHER_SERVICE), -70, new byte[] {9});
    peripheral.advertise(BluetoothAdapter.getDefaultAdapter());
    other.advertise(BluetoothAdapter.getDefaultAdapter());
  }

  /**
   * Idling the main looper runs whatever the plug-in posted before the reply is read. Asserting
   * answered makes a method that never replies fail here by name instead of giving a null value.
   */
  private Object call(String method, Object arguments) {
    Reply reply = new Reply();
    dart.invokeMethod(BLE, method, arguments, reply);
    shadowOf(getMainLooper()).idle();
    assertTrue(method + " is answered", reply.answered);
    return reply.value;
  }

  /**
   * Builds a map from alternating keys and values, so args("deviceId", ADDRESS) gives
   * {deviceId=ADDRESS}. An empty call gives an empty map, which the scan treats as "no filter".
   * The count must be even, or the last key reads past the array.
   */
  private static Map<String, Object> args(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  /**
   * Arguments naming one characteristic of SERVICE on the Sensor device; the three fixed keys are
   * put after the extras, so they win over an extra with the same key.
   */
  private static Map<String, Object> ch(String characteristicId, Object... more) {
    Map<String, Object> map = args(more);
    map.put("deviceId", ADDRESS);
    map.put("serviceId", SERVICE);
    map.put("characteristicId", characteristicId);
    return map;
  }

  /**
   * The cast assumes the plug-in sends a map as the arguments of every such call.
   */
  private List<Map> sent(String method) {
    List<Map> found = new ArrayList<>();
    for (MethodCall c : toDart) {
      if (c.method.equals(method)) {
        found.add((Map) c.arguments);
      }
    }
    return found;
  }

  /**
   * After this, only the Sensor peripheral has been found. Nearly every later method needs both
   * steps, or it answers 10000 or cannot find the device.
   */
  private void openAndScan() {
    assertEquals(Collections.emptyMap(), call("openBluetoothAdapter", null));
    assertEquals(Collections.emptyMap(), call("startBluetoothDevicesDiscovery", args("services", List.of(SERVICE))));
  }

  private void connect() {
    openAndScan();
    // createBLEConnection answers with the device id once the connection is up.
    assertEquals(args("deviceId", ADDRESS), call("createBLEConnection", args("deviceId", ADDRESS)));
  }

  /**
   * Services must be discovered before characteristic work; without this,
   * getBLEDeviceCharacteristics answers 10086 (see deviceServiceAndCharacteristicErrors).
   */
  private void connectWithServices() {
    connect();
    call("getBLEDeviceServices", args("deviceId", ADDRESS));
  }

  private static void assertCode(String code, Object reply) {
    assertEquals(code, ((Map) reply).get("code"));
  }

  @Test
  public void openBluetoothAdapter() {
    assertEquals(Collections.emptyMap(), call("openBluetoothAdapter", null));
  }

  @Test
  public void openBluetoothAdapterWithoutAdapterAnswers10001() {
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    assertCode("10001", call("openBluetoothAdapter", null));
  }

  @Test
  public void getBluetoothAdapterState() {
    openAndScan();
    // discovering is still true because nothing stopped the scan that openAndScan started.
    assertEquals(args("available", true, "discovering", true), call("getBluetoothAdapterState", null));
  }

  @Test
  public void startBluetoothDevicesDiscoveryFindsOnlyTheFilteredService() {
    openAndScan();
    // The Battery peripheral advertises OTHER_SERVICE, so only one foundDevice call reaches Dart.
    assertEquals(List.of(args("deviceId", ADDRESS, "name", "Sensor", "manufacturerData", "", "maximumWrite", 0, "rssi", -40)),
        sent("foundDevice"));
  }

  @Test
  public void startBluetoothDevicesDiscoveryWithoutServicesFindsAll() {
    openAndScan();
    // Clearing drops the first scan's report, so the count covers only the unfiltered scan that
    // follows, which finds both peripherals.
    toDart.clear();
    call("startBluetoothDevicesDiscovery", args());
    assertEquals(2, sent("foundDevice").size());
  }

  @Test
  public void stopBluetoothDevicesDiscovery() {
    openAndScan();
    assertEquals(Collections.emptyMap(), call("stopBluetoothDevicesDiscovery", null));
    // A stopped scan shows up only through the state's discovering flag.
    assertEquals(false, ((Map) call("getBluetoothAdapterState", null)).get("discovering"));
  }

  @Test
  public void getBluetoothDevices() {
    openAndScan();
    // Only devices found by the filtered scan are listed, so the Battery peripheral is missing.
    List devices = (List) call("getBluetoothDevices", null);
    assertEquals(1, devices.size());
    assertEquals(ADDRESS, ((Map) devices.get(0)).get("deviceId"));
  }

  @Test
  public void createBLEConnection() {
    connect();
    // The connection also sends exactly one stateChange to Dart.
    assertEquals(List.of(args("deviceId", ADDRESS, "connected", true)), sent("stateChange"));
  }

  @Test
  public void getConnectedBluetoothDevices() {
    openAndScan();
    // The list is empty before any connection and afterwards gives the peripheral under its
    // advertised name.
    assertEquals(List.of(), call("getConnectedBluetoothDevices", null));
    call("createBLEConnection", args("deviceId", ADDRESS));
    List devices = (List) call("getConnectedBluetoothDevices", null);
    assertEquals("Sensor", ((Map) devices.get(0)).get("name"));
  }

  @Test
  public void getBLEDeviceServices() {
    connect();
    // Only the advertised service is expected, reported as primary, with its uuid in upper case.
    assertEquals(args("services", List.of(args("uuid", SERVICE, "isPrimary", true))),
        call("getBLEDeviceServices", args("deviceId", ADDRESS)));
  }

  @Test
  public void getBLEDeviceCharacteristics() {
    connectWithServices();
    Map reply = (Map) call("getBLEDeviceCharacteristics", args("deviceId", ADDRESS, "serviceId", SERVICE));
    // Each of the three characteristics offers exactly one property, and the list keeps the order
    // READABLE, WRITABLE, NOTIFYING; indicate is false for all of them.
    assertEquals(List.of(
        args("uuid", READABLE, "read", true, "write", false, "notify", false, "indicate", false),
        args("uuid", WRITABLE, "read", false, "write", true, "notify", false, "indicate", false),
        args("uuid", NOTIFYING, "read", false, "write", false, "notify", true, "indicate", false)),
        reply.get("characteristics"));
  }

  @Test
  public void readBLECharacteristicValue() {
    connectWithServices();
    // The reply echoes the characteristic id and carries the bytes the peripheral was built with.
    Map reply = (Map) call("readBLECharacteristicValue", ch(READABLE));
    assertEquals(READABLE, reply.get("characteristicId"));
    assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) reply.get("value"));
  }

  @Test
  public void writeBLECharacteristicValue() {
    connectWithServices();
    // A lowercase id finds no listener when the write completes, and must not crash the callback.
    dart.invokeMethod(BLE, "writeBLECharacteristicValue", ch(WRITABLE.toLowerCase(), "value", new byte[] {9}), new Reply());
    // The bytes reach the characteristic although the looper has not idled and the first reply is
    // never checked.
    assertArrayEquals(new byte[] {9}, peripheral.service.getCharacteristic(BlePeripheral.WRITABLE).getValue());
    // With the id in upper case, the write is answered with an empty map and replaces the earlier
    // value.
    assertEquals(Collections.emptyMap(), call("writeBLECharacteristicValue", ch(WRITABLE, "value", new byte[] {7, 8})));
    assertArrayEquals(new byte[] {7, 8}, peripheral.service.getCharacteristic(BlePeripheral.WRITABLE).getValue());
  }

  @Test
  public void notifyBLECharacteristicValueChangeThenValueUpdate() {
    connectWithServices();
    // pushNotification reports false while notification is not switched on.
    assertFalse(peripheral.pushNotification(new byte[] {5}));
    assertEquals(Collections.emptyMap(), call("notifyBLECharacteristicValueChange", ch(NOTIFYING, "state", true)));
    // The test expects enabling notification to leave the characteristic's USER_DESCRIPTION
    // descriptor unwritten.
    assertNull(peripheral.service.getCharacteristic(BlePeripheral.NOTIFYING)
        .getDescriptor(BlePeripheral.USER_DESCRIPTION).getValue());
    assertTrue(peripheral.pushNotification(new byte[] {0x42}));
    // The notification reaches Dart only after the looper idles; the valueUpdate names the service
    // and characteristic it came from.
    shadowOf(getMainLooper()).idle();
    List<Map> updates = sent("valueUpdate");
    assertEquals(1, updates.size());
    assertEquals(NOTIFYING, updates.get(0).get("characteristicId"));
    assertEquals(SERVICE, updates.get(0).get("serviceId"));
    assertArrayEquals(new byte[] {0x42}, (byte[]) updates.get(0).get("value"));
  }

  @Test
  public void getBluetoothDeviceAndroidMtu() {
    connect();
    // The requested mtu of 185 is echoed back with success true.
    assertEquals(args("deviceId", ADDRESS, "success", true, "mtu", 185),
        call("getBluetoothDeviceAndroidMtu", args("deviceId", ADDRESS, "mtu", 185)));
  }

  @Test
  public void closeBLEConnection() {
    connect();
    assertEquals(Collections.emptyMap(), call("closeBLEConnection", args("deviceId", ADDRESS)));
    // Index 1 because the first stateChange came from connect and the second reports the
    // disconnection.
    assertEquals(args("deviceId", ADDRESS, "connected", false), sent("stateChange").get(1));
    assertEquals(List.of(), call("getConnectedBluetoothDevices", null));
    call("startBluetoothDevicesDiscovery", args());
    // A connection is left pending while a different device is closed. That close must answer with
    // an empty map without touching it, so the pending connect still completes with ADDRESS once
    // the close's call idles the looper.
    Reply connecting = new Reply();
    dart.invokeMethod(BLE, "createBLEConnection", args("deviceId", ADDRESS), connecting);
    assertEquals(Collections.emptyMap(), call("closeBLEConnection", args("deviceId", "66:77:88:99:AA:BB")));
    assertEquals(args("deviceId", ADDRESS), connecting.value);
  }

  @Test
  public void closeBluetoothAdapterDropsDevicesAndNeedsOpenAgain() {
    connect();
    assertEquals(Collections.emptyMap(), call("closeBluetoothAdapter", null));
    // Closing the adapter disconnects the device, empties the found-device list, and makes a scan
    // answer 10000 until the adapter is opened again.
    assertEquals(args("deviceId", ADDRESS, "connected", false), sent("stateChange").get(1));
    assertEquals(List.of(), call("getBluetoothDevices", null));
    assertCode("10000", call("startBluetoothDevicesDiscovery", args()));
  }

  @Test
  public void otherMethodIsNotImplemented() {
    Reply reply = new Reply();
    // readBLERssi has no branch in the plug-in, so it answers notImplemented.
    dart.invokeMethod(BLE, "readBLERssi", args("deviceId", ADDRESS), reply);
    assertTrue(reply.notImplemented);
  }

  @Test
  public void notOpenedAdapterAndUnknownDeviceAnswer10000() {
    // A scan before open answers 10000; after the filtered scan, connecting to the unfound Battery
    // device answers 10000 too.
    assertCode("10000", call("startBluetoothDevicesDiscovery", args()));
    openAndScan();
    assertCode("10000", call("createBLEConnection", args("deviceId", "66:77:88:99:AA:BB")));
  }

  @Test
  public void deviceServiceAndCharacteristicErrors() {
    openAndScan();
    // Codes by step: services or mtu before connecting give 10006, characteristics before services
    // 10086, an unknown service 10004, an unknown characteristic 10005, notify on a characteristic
    // without notify 10007, and writing the read-only one 10086.
    assertCode("10006", call("getBLEDeviceServices", args("deviceId", ADDRESS)));
    assertCode("10006", call("getBluetoothDeviceAndroidMtu", args("deviceId", ADDRESS, "mtu", 185)));
    call("createBLEConnection", args("deviceId", ADDRESS));
    assertCode("10086", call("getBLEDeviceCharacteristics", args("deviceId", ADDRESS, "serviceId", SERVICE)));
    call("getBLEDeviceServices", args("deviceId", ADDRESS));
    assertCode("10004", call("getBLEDeviceCharacteristics", args("deviceId", ADDRESS, "serviceId", OTHER_SERVICE)));
    assertCode("10005", call("readBLECharacteristicValue", ch("0000FFF9-0000-1000-8000-00805F9B34FB")));
    assertCode("10007", call("notifyBLECharacteristicValueChange", ch(READABLE, "state", true)));
    assertCode("10086", call("writeBLECharacteristicValue", ch(READABLE, "value", new byte[] {1})));
  }

  @Test
  public void failedConnectionAnswers10003() {
    openAndScan();
    // One attempt fails with status 8, which is not retried. Only one GATT is opened, Dart hears
    // connected false, and the reply is 10003.
    peripheral.failConnections(8, 1);
    assertCode("10003", call("createBLEConnection", args("deviceId", ADDRESS)));
    assertEquals(List.of(args("deviceId", ADDRESS, "connected", false)), sent("stateChange"));
    assertEquals(1, shadowOf(peripheral.device).getBluetoothGatts().size());
  }

  @Test
  public void status133IsRetriedOnce() {
    openAndScan();
    // Status 133 is retried once. A single failure then succeeds on the second GATT. Two failures
    // use up the retry and answer 10003 after two more GATTs, 4 in all on the device.
    peripheral.failConnections(133, 1);
    assertEquals(args("deviceId", ADDRESS), call("createBLEConnection", args("deviceId", ADDRESS)));
    assertEquals(2, shadowOf(peripheral.device).getBluetoothGatts().size());
    // Disconnecting and scanning again lets the device be found for the second round.
    call("closeBLEConnection", args("deviceId", ADDRESS));
    call("startBluetoothDevicesDiscovery", args());
    peripheral.failConnections(133, 2);
    assertCode("10003", call("createBLEConnection", args("deviceId", ADDRESS)));
    assertEquals(4, shadowOf(peripheral.device).getBluetoothGatts().size());
  }
}
