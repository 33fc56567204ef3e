/*
 * Formats Android Bluetooth objects into the string identifiers sent over the channel: device
 * addresses as given, and service and characteristic UUIDs in uppercase, so
 * "0000180d-0000-1000-8000-00805f9b34fb" becomes "0000180D-0000-1000-8000-00805F9B34FB". Below API
 * 18, the object's toString is uppercased instead.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

class BleUtils {

  static String deviceAddress(BluetoothDevice device) {
    return device.getAddress();
  }

  static String characteristicUuid(BluetoothGattCharacteristic ch) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      return ch.getUuid().toString().toUpperCase();
    } else {
      return ch.toString().toUpperCase();
    }
  }

  static String serviceUuid(BluetoothGattService service) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      return service.getUuid().toString().toUpperCase();
    } else {
      return service.toString().toUpperCase();
    }
  }
}
