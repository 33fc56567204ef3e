/*
 * Per-request callback that BleManager calls with the outcome of a read, write or notification
 * change.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public interface CharacteristicListener {
    public void onCharacteristicUpdate(BleDevice device, BluetoothGattCharacteristic characteristic, boolean success);
}
