/*
 * Scans on Lollipop and later with BluetoothLeScanner, using this ScanCallback for results.
 * startScan fetches the scanner from the adapter, stops any scan this callback started, then scans
 * either with one service-UUID filter per string or without filters when the list is null or
 * empty. Single results and batched results both reach the listener as device plus RSSI.
 */
package app.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LollipopScanStrategy extends ScanCallback implements ScanStrategy {
    private ScanResultListener scanListener;
    /**
     * Kept from startScan so that stopScan can use it instead of the adapter passed in.
     */
    BluetoothLeScanner scanner;

    @Override
    public void stopScan(BluetoothAdapter adapter) {
        // scanListener is set only by startScan, so a stopScan before any startScan does nothing.
        if (scanListener != null) {
            scanner.stopScan(this);
        }
    }

    @Override
    public void startScan(BluetoothAdapter adapter, List<String> filteredUUID, ScanResultListener listener) {
        this.scanListener = listener;
        scanner = adapter.getBluetoothLeScanner();
        scanner.stopScan(this);

        if(filteredUUID!=null&&filteredUUID.size()>0){
            // One filter per UUID; a device matching any of the filters is reported.
            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            for(String uuid:filteredUUID){
                ScanFilter scanfilter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid)).build();
                filters.add(scanfilter);
            }
            // Default scan settings are used.
            ScanSettings settings = new ScanSettings.Builder().build();
            scanner.startScan(filters, settings, this);
        }else{
            scanner.startScan(this);
        }

    }
    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {

            if (scanListener != null) {
                scanListener.onDeviceFound(result.getDevice(), result.getRssi());
            }
        }
    }
    @Override
    public void onScanFailed(int errorCode) {
        // The error code is printed to standard output and never reaches the listener.
        System.out.print(errorCode);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (scanListener != null) {
            scanListener.onDeviceFound(result.getDevice(), result.getRssi());
        }
    }


}
