/*
 * Events a BleDevice raises from its GATT callbacks. success comes from status == GATT_SUCCESS, or
 * is false when a write could not be queued. BleManager implements this to track connections and
 * route results.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public interface GattEventListener {

    void onConnected(BleDevice device);

    void onDisconnected(BleDevice device);

    void onConnectionFailed(BleDevice device);

    void onCharacteristicWritten(BleDevice device, BluetoothGattCharacteristic characteristic, boolean success);


    void onCharacteristicRead(BleDevice device, BluetoothGattCharacteristic characteristic, boolean success);

    void onCharacteristicChanged(BleDevice device, BluetoothGattCharacteristic characteristic);

    void onNotificationStateChanged(BleDevice device, BluetoothGattCharacteristic characteristic, boolean success);

    void onMtuChanged(BleDevice device, int mtu, boolean success);
}
