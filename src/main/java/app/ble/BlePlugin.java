/*
 * Bridges a Flutter method channel to BleManager. onMethodCall sends each named call to a handler
 * that reads the argument map and calls BleManager, then replies either at once or later from a
 * listener or a BleManagerCallbacks method. Every reply and every outgoing channel invocation
 * passes through runOnMainThread, so callbacks that arrive on other threads are posted to the
 * static main-looper handler. Failures come back as a successful reply that holds a "code" and
 * "message" map, not through Result.error. Connect and MTU requests keep their Result in a field
 * until the matching callback answers it and clears it, while scan results, connection state and
 * notifications are pushed to Dart as "foundDevice", "stateChange" and "valueUpdate".
 */
package app.ble;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class BlePlugin implements MethodChannel.MethodCallHandler, BleManagerCallbacks {
  private MethodChannel channel;
  private BleManager bleManager;
  /**
   * Pending reply of the latest createConnection; onDeviceConnected or onConnectionFailed answers
   * it and sets it back to null.
   */
  private MethodChannel.Result connectResult;
  /**
   * Pending reply of the latest requestMtu; onMtuChanged answers it and sets it back to null.
   */
  private MethodChannel.Result mtuResult;

  /**
   * Static, so every plugin instance shares one handler bound to the main looper, the thread that
   * Flutter channel replies and invocations must run on.
   */
  private static MainThreadHandler mainHandler = new MainThreadHandler(Looper.getMainLooper());

  protected static class MainThreadHandler extends Handler {
    public MainThreadHandler(Looper looper) {
      super(looper);
    }

    /**
     * Expects msg.obj to be a Runnable, which is what runOnMainThread posts. A runnable that is
     * also a finishing Activity is dropped, and anything thrown by run is logged rather than
     * propagated on the main thread.
     */
    @Override
    public void handleMessage(Message msg) {
      Runnable r = (Runnable) msg.obj;
      if (r instanceof Activity) {
        if (((Activity) r).isFinishing()) {
          return;
        }
      }
      try {
        r.run();
      } catch (Throwable th) {
        Log.d("BLE", th.getMessage());
      }
    }
  }

  /**
   * Plugin registration.
   */
  public static void registerWith(PluginRegistry.Registrar registrar) {
    // The Dart side must open a channel with this exact name, or no calls reach this handler.
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "com.zenvedex.plugin.method/ble_lib");
    channel.setMethodCallHandler(new BlePlugin(registrar, channel));
  }

  public BlePlugin(PluginRegistry.Registrar registrar, MethodChannel channel) {
    // The application context keeps the manager from holding on to a short-lived Activity context.
    bleManager = new BleManager(registrar.context().getApplicationContext());
    bleManager.setCallbacks(this);
    this.channel = channel;
  }


  /**
   * Runs inline when already on the main looper, so synchronous replies stay synchronous;
   * otherwise wraps the runnable in a Message whose obj the handler casts back and runs.
   */
  private void runOnMainThread(Runnable runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      runnable.run();
    } else {
      Message m = Message.obtain();
      m.obj = runnable;
      mainHandler.sendMessage(m);
    }
  }


  private void replySuccess(final MethodChannel.Result result, final Map data) {
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        result.success(data);
      }
    });
  }

  /**
   * The error is sent through success as a map, so Dart has to check for "code" to tell a failure
   * from an empty success map.
   */
  private void replyError(String code, String message, final MethodChannel.Result result) {
    Map data = new HashMap();
    data.put("code", code);
    data.put("message", message);
    replySuccess(result, data);
  }

  private void notifyFlutter(final String method, final Map args) {
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        channel.invokeMethod(method, args);
      }
    });
  }

  private void sendStateChange(String id, boolean connected) {
    Map data = new HashMap();
    data.put("deviceId", id);
    data.put("connected", connected);
    notifyFlutter("stateChange", data);
  }

  /**
   * Turns a BleResult into a string code and message. For example
   * BluetoothAdapterResultServiceNotFound gives "10004" and "Cannot find the service", while
   * NotInit keeps the defaults "10000" and "Not initialized".
   */
  private void sendResultCode(BleResult bleResult, MethodChannel.Result result) {
    String resultCode = "10000";
    String resultMsg = "Not initialized";
    switch (bleResult) {
      case BluetoothAdapterResultNotInit:
        break;
      case BluetoothAdapterResultDeviceNotConnected:
        resultCode = "10006";
        resultMsg = "The device is not connected";
        break;
      case BluetoothAdapterResultServiceNotFound:
        resultCode = "10004";
        resultMsg = "Cannot find the service";
        break;
      case BluetoothAdapterResultCharacteristicsNotFound:
        resultCode = "10005";
        resultMsg = "Cannot find the characteristic";
        break;
      case BluetoothAdapterResultCharacteristicsPropertyNotSupport:
        resultCode = "10007";
        resultMsg = "Property is not supported";
        break;
      case BluetoothAdapterResultDeviceNotFound:
        resultCode = "10002";
        resultMsg = "Cannot find the device";
        break;
      default:
        // Other results send no reply
        return;
    }
    replyError(resultCode, resultMsg, result);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result rawResult) {
    // Every handler gets the wrapped result, so an IllegalStateException from success or error is
    // logged instead of thrown.
    MethodChannel.Result result = new SafeResult(rawResult);
    String method = call.method;
    if ("openBluetoothAdapter".equals(method)) {
      openAdapter(result);
    } else if ("closeBluetoothAdapter".equals(method)) {
      closeAdapter(result);
    } else if ("startBluetoothDevicesDiscovery".equals(method)) {
      startDiscovery((Map) call.arguments, result);
    } else if ("stopBluetoothDevicesDiscovery".equals(method)) {
      stopDiscovery(result);
    } else if ("getBLEDeviceServices".equals(method)) {
      getServices((Map) call.arguments, result);
    } else if ("getBLEDeviceCharacteristics".equals(method)) {
      getCharacteristics((Map) call.arguments, result);
    } else if ("createBLEConnection".equals(method)) {
      createConnection((Map) call.arguments, result);
    } else if ("closeBLEConnection".equals(method)) {
      closeConnection((Map) call.arguments, result);
    } else if ("getBluetoothDeviceAndroidMtu".equals(method)) {
      requestMtu((Map) call.arguments, result);
    } else if ("notifyBLECharacteristicValueChange".equals(method)) {
      setNotify((Map) call.arguments, result);
    } else if ("writeBLECharacteristicValue".equals(method)) {
      writeCharacteristic((Map) call.arguments, result);
    } else if ("readBLECharacteristicValue".equals(method)) {
      readCharacteristic((Map) call.arguments, result);
    } else if ("getBluetoothDevices".equals(method)) {
      // Answered synchronously, since BleManager already holds the list; each device goes through
      // deviceToMap.
      List<Map> list = new ArrayList<>();
      for (BleDevice device : bleManager.getScannedDevices()) {
        list.add(deviceToMap(device));
      }
      result.success(list);
    } else if ("getConnectedBluetoothDevices".equals(method)) {
      List<Map> list = new ArrayList<>();
      for (BleDevice device : bleManager.getConnectedDevices()) {
        list.add(deviceToMap(device));
      }
      result.success(list);
    } else if ("getBluetoothAdapterState".equals(method)) {
      Map stateMap = new HashMap();
      stateMap.put("available", bleManager.isBluetoothAvailable());
      stateMap.put("discovering", bleManager.isScanning());
      result.success(stateMap);
    } else {
      result.notImplemented();
    }
  }

  /**
   * Same shape as the "foundDevice" payload. A null name becomes an empty string, manufacturerData
   * is always empty and maximumWrite is always 0.
   */
  private Map deviceToMap(BleDevice device) {
    Map deviceMap = new HashMap();
    deviceMap.put("deviceId", BleUtils.deviceAddress(device.getDevice()));
    deviceMap.put("name", device.getName() == null ? "" : device.getName());
    deviceMap.put("manufacturerData", "");
    deviceMap.put("maximumWrite", 0);
    deviceMap.put("rssi", device.getRssi());
    return deviceMap;
  }

  public void openAdapter(MethodChannel.Result result) {
    // The boolean from enable decides the reply: true answers an empty map, false answers code
    // 10001.
    if (bleManager.enable()) {
      replySuccess(result, new HashMap());
    } else {
      replyError("10001", "Bluetooth is not available", result);
    }
  }

  public void closeAdapter(MethodChannel.Result result) {
    // Drops every connection but leaves the adapter itself as it is; the reply is success whatever
    // the disconnects do.
    bleManager.disconnectAll();
    replySuccess(result, new HashMap());
  }

  public void startDiscovery(Map params, MethodChannel.Result result) {
    List<String> services = (List<String>) params.get("services");
    BleResult bleResult = bleManager.startScan(services);
    if (BleResult.BluetoothAdapterResultOk == bleResult) {
      replySuccess(result, new HashMap());
    } else {
      sendResultCode(bleResult, result);
    }

  }

  public void stopDiscovery(MethodChannel.Result result) {
    bleManager.stopScan();
    replySuccess(result, new HashMap());
  }

  /**
   * The reply is deferred to onDeviceConnected or onConnectionFailed. Only one pending result is
   * held, and a later connect replaces it.
   */
  public void createConnection(Map params, MethodChannel.Result result) {
    String deviceId = (String) params.get("deviceId");
    if (deviceId != null) {
      // Stored before connect is called, so a callback fired from inside connect already finds it.
      connectResult = result;
      if (BleResult.BluetoothAdapterResultOk == bleManager.connect(deviceId)) {
        return;
      }
      // Connect refused: the pending result is cleared, and this case and a missing deviceId are
      // both reported as "10000", whatever BleResult connect returned.
      connectResult = null;
    }
    sendResultCode(BleResult.BluetoothAdapterResultNotInit, result);

  }

  public void setNotify(Map params, MethodChannel.Result result) {
    String deviceId = (String) params.get("deviceId");
    if (deviceId == null) {
      sendResultCode(BleResult.BluetoothAdapterResultNotInit, result);
      return;
    }
    try {
      String serviceId = (String) params.get("serviceId");
      String characteristicUuid = (String) params.get("characteristicId");
      // Chooses whether notifications are switched on or off; the value is unboxed to a primitive
      // boolean.
      boolean state = (boolean) params.get("state");
      // The listener replies once the manager reports the outcome, while a BleException thrown at
      // once (for example an unknown device or service) is mapped through sendResultCode.
      bleManager.setNotification(deviceId, serviceId, characteristicUuid, state, new CharacteristicListener() {
        @Override
        public void onCharacteristicUpdate(BleDevice device, BluetoothGattCharacteristic characteristic, boolean success) {
          if (success) {
            replySuccess(result, new HashMap());
          } else {
            // "10086" is the shared code for asynchronous failures in the setNotify, read, write
            // and service handlers.
            replyError("10086", "SetNotify value failed", result);
          }
        }
      });
    } catch (BleException e) {
      sendResultCode(e.result, result);
    }
  }

  public void readCharacteristic(Map params, MethodChannel.Result result) {
    String deviceId = (String) params.get("deviceId");
    if (deviceId == null) {
      sendResultCode(BleResult.BluetoothAdapterResultNotInit, result);
      return;
    }
    try {
      String serviceId = (String) params.get("serviceId");
      String characteristicUuid = (String) params.get("characteristicId");
      bleManager.readCharacteristic(deviceId, serviceId, characteristicUuid, new CharacteristicListener() {
        @Override
        public void onCharacteristicUpdate(BleDevice device, BluetoothGattCharacteristic characteristic, boolean success) {
          if (success) {
            Map data = new HashMap();
            // The read reply uses the same keys as the "valueUpdate" push, with uppercase UUIDs
            // from BleUtils and the raw byte array, which the standard codec delivers to Dart as a
            // Uint8List.
            data.put("deviceId", device.getAddress());
            data.put("serviceId", BleUtils.serviceUuid(characteristic.getService()));
            data.put("characteristicId", BleUtils.characteristicUuid(characteristic));
            data.put("value", characteristic.getValue());
            replySuccess(result, data);
          } else {
            replyError("10086", "Read value failed", result);
          }
        }
      });
    } catch (BleException e) {
      sendResultCode(e.result, result);
    }
  }


  public void writeCharacteristic(Map params, MethodChannel.Result result) {
    String deviceId = (String) params.get("deviceId");
    if (deviceId == null) {
      sendResultCode(BleResult.BluetoothAdapterResultNotInit, result);
      return;
    }
    try {
      String serviceId = (String) params.get("serviceId");
      String characteristicUuid = (String) params.get("characteristicId");
      // Expects a Uint8List from Dart, which the standard codec decodes into byte[].
      byte[] value = (byte[]) params.get("value");
      bleManager.writeCharacteristic(deviceId, serviceId, characteristicUuid, value, new CharacteristicListener() {
        @Override
        public void onCharacteristicUpdate(BleDevice device, BluetoothGattCharacteristic characteristic, boolean success) {
          if (success) {
            replySuccess(result, new HashMap());
          } else {
            replyError("10086", "Write value failed", result);
          }
        }
      });
    } catch (BleException e) {
      sendResultCode(e.result, result);
    }
  }

  public void closeConnection(Map params, MethodChannel.Result result) {
    String deviceId = (String) params.get("deviceId");
    if (deviceId == null) {
      sendResultCode(BleResult.BluetoothAdapterResultNotInit, result);
      return;
    }
    // Any BleResult other than Ok is reported as "10000" instead of through its own code mapping.
    if (BleResult.BluetoothAdapterResultOk != bleManager.disconnect(deviceId)) {
      sendResultCode(BleResult.BluetoothAdapterResultNotInit, result);
      return;
    }
    replySuccess(result, new HashMap());

  }

  public void requestMtu(Map params, MethodChannel.Result result) {
    String deviceId = (String) params.get("deviceId");
    int mtu = (int) params.get("mtu");
    if (deviceId == null) {
      sendResultCode(BleResult.BluetoothAdapterResultNotInit, result);
      return;
    }
    // Unless the request fails at once, the reply is deferred to onMtuChanged. A later request
    // replaces this pending result.
    mtuResult = result;
    // mtuResult is already set, so a synchronous failure replies here and the same Result may
    // still be answered later by onMtuChanged.
    BleResult bleResult = bleManager.requestMtu(deviceId, mtu);
    if (BleResult.BluetoothAdapterResultOk != bleResult) {
      sendResultCode(bleResult, result);
    }
  }

  /**
   * Turns a missing device into a BleException, so callers handle it in the same catch as manager
   * failures; it becomes code "10006".
   */
  protected BleDevice getDevice(String deviceId) throws BleException {
    BleDevice device = bleManager.getDevice(deviceId);
    if (device == null) {
      throw new BleException(BleResult.BluetoothAdapterResultDeviceNotConnected);
    }
    return device;
  }

  public void getServices(Map params, MethodChannel.Result result) {
    String deviceId = (String) params.get("deviceId");
    if (deviceId == null) {
      sendResultCode(BleResult.BluetoothAdapterResultNotInit, result);
      return;
    }
    try {
      BleDevice device = getDevice(deviceId);
      // Discovery is asynchronous, and the listener builds one map per service for the reply.
      device.discoverServices(new BleDevice.ServicesDiscoveredListener() {
        @Override
        public void onServicesReady(List<BluetoothGattService> services, boolean success) {
          if (success) {
            List<Map> list = new ArrayList<>();
            for (BluetoothGattService service : services) {
              Map service_map = new HashMap();
              service_map.put("uuid", BleUtils.serviceUuid(service));
              // Always true; the service type is never read.
              service_map.put("isPrimary", true);
              list.add(service_map);
            }
            Map stateMap = new HashMap();
            stateMap.put("services", list);
            replySuccess(result, stateMap);
          } else {
            replyError("10086", "Cannot get services", result);
          }
        }
      });
    } catch (BleException e) {
      sendResultCode(e.result, result);
    }

  }

  public void getCharacteristics(Map params, MethodChannel.Result result) {
    String deviceId = (String) params.get("deviceId");
    if (deviceId == null) {
      sendResultCode(BleResult.BluetoothAdapterResultNotInit, result);
      return;
    }
    try {
      BleDevice device = getDevice(deviceId);
      // A null service list is answered as "discovery not yet run", so getBLEDeviceServices must
      // come first, while an empty list goes on to the lookup.
      if (device.getServices() == null) {
        replyError("10086", "Call getBLEDeviceServices first", result);
        return;
      } else {
        String uuid = (String) params.get("serviceId");
        BluetoothGattService service = device.getService(uuid);
        if (service == null) {
          // Answered directly with "10004" rather than through sendResultCode, with a slightly
          // different message.
          replyError("10004", "Cannot find service", result);
          return;
        }
        List<BluetoothGattCharacteristic> characteristics = device.getCharacteristics(service);
        List<Map> list = new ArrayList<>();
        for (BluetoothGattCharacteristic ch : characteristics) {
          Map chMap = new HashMap();
          chMap.put("uuid", BleUtils.characteristicUuid(ch));
          // Each flag tests one property bit. For properties 0x0A (READ 0x02 | WRITE 0x08), read
          // and write are true and notify and indicate are false; write is also true when only
          // WRITE_NO_RESPONSE (0x04) is set.
          chMap.put("read", (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ);
          chMap.put("write", (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE ||
              (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
          chMap.put("notify", (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY);
          chMap.put("indicate", (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE);
          list.add(chMap);
        }
        Map stateMap = new HashMap();
        stateMap.put("characteristics", list);
        replySuccess(result, stateMap);
      }
    } catch (BleException e) {
      sendResultCode(e.result, result);
    }
  }

  @Override
  public void onDeviceScanned(BleDevice device) {
    // Pushed for each scanned device, with the same map as getBluetoothDevices entries.
    notifyFlutter("foundDevice", deviceToMap(device));
  }

  @Override
  public void onDeviceConnected(BleDevice device) {
    // Only a pending createConnection gets the reply, but stateChange is sent for every
    // connection, including ones no connect call is waiting on.
    if (connectResult != null) {
      Map map = new HashMap();
      map.put("deviceId", device.getAddress());
      replySuccess(connectResult, map);
      connectResult = null;
    }
    sendStateChange(device.getAddress(), true);
  }

  @Override
  public void onDeviceDisconnected(BleDevice device) {
    sendStateChange(device.getAddress(), false);
  }

  @Override
  public void onConnectionFailed(BleDevice device) {
    // The pending connect gets code "10003", and Dart also receives a disconnected stateChange for
    // the device.
    if (connectResult != null) {
      replyError("10003", "Connect to device failed", connectResult);
      connectResult = null;
    }
    sendStateChange(device.getAddress(), false);
  }

  @Override
  public void onMtuChanged(BleDevice device, int mtu, boolean success) {
    // A failed MTU change still answers through success; the outcome is in the "success" entry
    // along with the resulting mtu.
    if (mtuResult != null) {
      Map map = new HashMap();
      map.put("deviceId", device.getAddress());
      map.put("success", success);
      map.put("mtu", mtu);
      replySuccess(mtuResult, map);
      mtuResult = null;
    }
  }

  @Override
  public void onCharacteristicChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
    // Unsolicited notification or indication values are pushed with the same key layout as the
    // readCharacteristic reply.
    Map data = new HashMap();
    data.put("deviceId", device.getAddress());
    data.put("serviceId", BleUtils.serviceUuid(characteristic.getService()));
    data.put("characteristicId", BleUtils.characteristicUuid(characteristic));
    data.put("value", characteristic.getValue());
    notifyFlutter("valueUpdate", data);
  }
}
