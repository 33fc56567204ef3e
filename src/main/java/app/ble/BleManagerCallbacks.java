package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * App-facing events. BleManager calls them directly from scan and GATT callbacks, with no thread
 * switch.
 */
public interface BleManagerCallbacks {

    /**
     * Called when device is connected.
     *
     * @param device device connected
     */
    void onDeviceConnected(BleDevice device);

    /**
     * Called when device is disconnected.
     */
    void onDeviceDisconnected(BleDevice device);

    void onCharacteristicChanged(BleDevice device, BluetoothGattCharacteristic characteristic);

    /**
     * This is called for every scan result, including repeated addresses.
     */
    void onDeviceScanned(BleDevice device);

    void onMtuChanged(BleDevice device,int mtu, boolean success);

    /**
     * Called when device connection failed.
     */
    void onConnectionFailed(BleDevice device);
}
