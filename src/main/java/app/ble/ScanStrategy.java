/*
 * Scanning abstraction that lets BleManager choose a platform scanner; startScan reports found
 * devices to ScanResultListener with their RSSI.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.List;

interface ScanStrategy {
    void startScan(BluetoothAdapter adapter, List<String> filteredUUID, ScanResultListener listener);

    interface ScanResultListener {

        void onDeviceFound(BluetoothDevice bluetoothDevice, int rssi);
    }

    void stopScan(BluetoothAdapter adapter);
}
