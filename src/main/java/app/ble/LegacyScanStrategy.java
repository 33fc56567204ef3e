/*
 * Scans before Lollipop through BluetoothAdapter.startLeScan, with this object as the
 * LeScanCallback. startScan stops any scan this callback had running, then starts either an
 * unfiltered scan or one limited to the given service UUIDs. Found devices go to the stored
 * listener with their RSSI. stopScan stops the scan only when a listener is set.
 */
package app.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.KITKAT)
class LegacyScanStrategy implements ScanStrategy, BluetoothAdapter.LeScanCallback {
    private ScanResultListener scanListener;

    @Override
    public void stopScan(BluetoothAdapter adapter) {
        if (scanListener != null) {
            adapter.stopLeScan(this);
        }
        // Clearing the listener makes any late onLeScan call forward nothing.
        scanListener = null;
    }

    @Override
    public void startScan(BluetoothAdapter adapter, List<String> filteredUUID, ScanResultListener listener) {
        this.scanListener = listener;

        adapter.stopLeScan(this);

        if(filteredUUID!=null&&filteredUUID.size()>0) {
            ArrayList<UUID> uuids = new ArrayList<>();
            for (String uuid : filteredUUID) {
                // A string that does not parse throws IllegalArgumentException before a new scan
                // starts.
                uuids.add(UUID.fromString(uuid));
            }
            adapter.startLeScan(uuids.toArray(new UUID[uuids.size()]), this);
        }else{
            adapter.startLeScan(this);
        }


    }

    /**
     * scanRecord is ignored. Only the device and rssi are passed on, and only while scanning.
     */
    @Override
    public void onLeScan(BluetoothDevice btDevice, int rssi, byte[] scanRecord) {


        if (scanListener != null) {
            scanListener.onDeviceFound(btDevice, rssi);
        }
    }
}
