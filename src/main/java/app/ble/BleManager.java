/*
 * Central entry point: it holds the adapter, picks a scan strategy by API level, keeps scanned and
 * connected devices in two maps keyed by address, and serves as the GattEventListener for every
 * BleDevice it creates. Calls must come in the order enable, startScan, connect: the adapter-using
 * methods return NotInit until enable has stored an adapter, and connect accepts only addresses
 * from the current scan. A device enters connectedDevices only when onConnected fires, and read,
 * write and notify throw DeviceNotConnected for any other device. Per-request listeners are stored
 * under a key built from action letter, address, service and characteristic, and the matching GATT
 * callback rebuilds that key to deliver the result.
 */
package app.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@TargetApi(Build.VERSION_CODES.KITKAT)
class BleManager implements ScanStrategy.ScanResultListener,GattEventListener {
    /**
     * Set only by enable and cleared by disconnectAll; while it is null, startScan, connect,
     * requestMtu and disconnect return NotInit.
     */
    private BluetoothAdapter m_adapter;
    private final ScanStrategy m_strategy;
    /**
     * One BleDevice per address, created on first sighting and emptied by each startScan; connect,
     * requestMtu and disconnect require an entry here.
     */
    private final Map<String, BleDevice> scannedDevices;
    /**
     * Filled by onConnected and emptied by disconnect, onDisconnected, onConnectionFailed and
     * disconnectAll.
     */
    private final Map<String, BleDevice> connectedDevices;
    private BleManagerCallbacks callbacks;

    /**
     * Holds one listener per key; a new request with the same key replaces the old one. Entries
     * are not removed after delivery, so a listener also fires for later results under its key
     * until disconnectAll clears the map.
     */
    private Map<String, CharacteristicListener> characteristicCallbacks = new ConcurrentHashMap<>();
    private Context context;

    private CharacteristicListener getCallback(String action, String deviceAddress, String serviceUuid, String characteristicUuid)
    {
        return characteristicCallbacks.get(buildKey(action,deviceAddress,serviceUuid,characteristicUuid));
    }

    //反绑定蓝牙设备
    private void removeBond(BluetoothDevice btDevice){

        try{
            // removeBond is invoked by reflection; any failure to find or call it is ignored, and
            // the bond then stays.
            Method m = btDevice.getClass().getMethod("removeBond");
            m.invoke(btDevice);
        } catch (Exception e){}
    }

    private void putCallback(String action, String deviceAddress, String serviceUuid, String characteristicUuid, CharacteristicListener callback)
    {
        characteristicCallbacks.put(buildKey(action,deviceAddress,serviceUuid,characteristicUuid), callback);
    }

    private String buildKey(String action, String deviceAddress, String serviceUuid, String characteristicUuid)
    {
        // Example: action "w", address A, service S and characteristic C give "w:A:S:C". Callbacks
        // rebuild the key from device.getAddress and BleUtils strings, so a listener is found only
        // when the caller passed exactly the same text.
        return action + ":" + deviceAddress + ":" + serviceUuid + ":" + characteristicUuid;
    }

    @SuppressWarnings("deprecation")
    public BleManager(Context context) {
        this.context = context;
        // Chosen once here; Lollipop and later use BluetoothLeScanner, older versions use the
        // adapter's LE scan.
        m_strategy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new LollipopScanStrategy() : new LegacyScanStrategy();

        this.scannedDevices = new ConcurrentHashMap<>();
        this.connectedDevices = new ConcurrentHashMap<>();
    }

    public void setCallbacks(BleManagerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public BleDevice getDevice(String deviceAddress) {
        return connectedDevices.get(deviceAddress);
    }

    public Collection<BleDevice> getConnectedDevices() {
        return connectedDevices.values();
    }

    public Collection<BleDevice> getScannedDevices() {
        return scannedDevices.values();
    }

    public BleDevice getScannedDevice(String deviceAddress) {
        return scannedDevices.get(deviceAddress);
    }

    public boolean isBluetoothAvailable() {
        BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager == null) return false;
        BluetoothAdapter adapter = bluetoothManager.getAdapter();

        // True whenever an adapter exists, even if Bluetooth is switched off; the adapter is not
        // stored.
        return adapter != null;
    }

    private boolean scanning;

    public boolean isScanning() {
        return scanning;
    }

    public boolean enable() {
        BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager == null) return false;
        BluetoothAdapter adapter = bluetoothManager.getAdapter();

        if (adapter == null) return false;

        this.m_adapter = adapter;
        // A false result leads to one more enable call. The method's own result shows only that an
        // adapter was found.
        if (!m_adapter.enable())
            m_adapter.enable();
        return true;
    }

    @SuppressWarnings("deprecation")
    public BleResult startScan(List<String> serviceUUIDs) {
        if (m_adapter == null) {
            return BleResult.BluetoothAdapterResultNotInit;
        }
        // Each scan starts from an empty device map, and every bonded device is unbonded before
        // scanning.
        scannedDevices.clear();
        removeBondedDevices();

        m_strategy.startScan(m_adapter, serviceUUIDs, this);
        // Set without waiting for the strategy to confirm that scanning started.
        scanning = true;

        return BleResult.BluetoothAdapterResultOk;

    }
    public void removeBondedDevices() {
        if (m_adapter != null) {
            Set<BluetoothDevice> bondedDevices = m_adapter.getBondedDevices();
            for(BluetoothDevice btDevice : bondedDevices){
                removeBond(btDevice);
            }
        }
    }
    public void stopScan() {
        m_strategy.stopScan(m_adapter);
        // Cleared even if no scan was running.
        scanning = false;
    }

    @Override
    public void onDeviceFound(BluetoothDevice btDevice, int rssi) {
        String deviceAddress = BleUtils.deviceAddress(btDevice);
        BleDevice device = scannedDevices.get(deviceAddress);
        // A device seen again keeps its BleDevice, so only its RSSI changes; onDeviceScanned still
        // fires on every sighting, repeats included.
        if (device == null) {
            device = new BleDevice(btDevice, this);
            scannedDevices.put(deviceAddress, device);
        }

        device.setRssi(rssi);
        if (callbacks != null) {
            callbacks.onDeviceScanned(device);
        }
    }

    //connect
    //断开后回调GattEventListener接口方法会自动回调上来
    public BleResult connect(String deviceAddress){
        if (m_adapter == null) {
            return BleResult.BluetoothAdapterResultNotInit;
        }
        BleDevice device = getScannedDevice(deviceAddress);
        if (device == null) {
            return BleResult.BluetoothAdapterResultDeviceNotFound;
        }

        BleDevice connectedDevice = connectedDevices.get(deviceAddress);
        // For a device already connected, onDeviceConnected is reported again at once and no
        // second connection is opened. Ok only means the attempt began; the outcome arrives
        // through onDeviceConnected or onConnectionFailed.
        if (connectedDevice != null && connectedDevice.isConnected()) {
            if (callbacks != null)
                callbacks.onDeviceConnected(connectedDevice);
        } else {
            device.connect(context);
        }
        return BleResult.BluetoothAdapterResultOk;
    }

    public BleResult requestMtu(String deviceAddress,int mtu){
        if (m_adapter == null) {
            return BleResult.BluetoothAdapterResultNotInit;
        }
        BleDevice device = getScannedDevice(deviceAddress);
        if (device == null) {
            return BleResult.BluetoothAdapterResultDeviceNotFound;
        }

        BleDevice connectedDevice = connectedDevices.get(deviceAddress);
        // Needs both a scanned entry and a connected entry; the outcome comes through
        // callbacks.onMtuChanged.
        if (connectedDevice == null) {
            return BleResult.BluetoothAdapterResultDeviceNotConnected;
        }
        connectedDevice.requestMtu(mtu);
        return BleResult.BluetoothAdapterResultOk;
    }

    //断开后回调GattEventListener接口方法会自动回调上来
    public BleResult disconnect(String deviceAddress) {
        if (m_adapter == null) {
            return BleResult.BluetoothAdapterResultNotInit;
        }
        BleDevice device = getScannedDevice(deviceAddress);
        if (device == null) {
            return BleResult.BluetoothAdapterResultDeviceNotFound;
        }

        BleDevice connectedDevice = connectedDevices.get(deviceAddress);
        // The entry is removed at once, before the device confirms. The later onDisconnected then
        // finds nothing to remove but still notifies callbacks. Both branches return Ok.
        if (connectedDevice != null) {
            connectedDevice.disconnect();
            connectedDevices.remove(deviceAddress);
            return BleResult.BluetoothAdapterResultOk;
        } else {
            return BleResult.BluetoothAdapterResultOk;
        }

    }

    //disconnect All devices
    public void disconnectAll(){
        // Because the adapter is dropped as well, enable must run again before scanning;
        // disconnect events from these devices may arrive after the maps are already empty.
        for (Map.Entry<String, BleDevice> entry : connectedDevices.entrySet()) {
            BleDevice device = entry.getValue();
            device.disconnect();
        }
        characteristicCallbacks.clear();
        connectedDevices.clear();
        scannedDevices.clear();
        m_adapter = null;
    }

    @Override
    public void onConnected(BleDevice device) {
        // The only place a device enters connectedDevices.
        connectedDevices.put(device.getAddress(), device);

        if (callbacks != null)
            callbacks.onDeviceConnected(device);

    }

    @Override
    public void onMtuChanged(BleDevice device, int mtu, boolean success) {
        if (callbacks != null)
            callbacks.onMtuChanged(device, mtu, success);
    }

    @Override
    public void onDisconnected(BleDevice device) {
        connectedDevices.remove(device.getAddress());

        if (callbacks != null)
            callbacks.onDeviceDisconnected(device);
    }

    @Override
    public void onConnectionFailed(BleDevice device) {
        connectedDevices.remove(device.getAddress());
        if (callbacks != null)
            callbacks.onConnectionFailed(device);
    }

    @Override
    public void onCharacteristicRead(BleDevice device, BluetoothGattCharacteristic characteristic, boolean success) {
        CharacteristicListener listener = getCallback("r", device.getAddress(), BleUtils.serviceUuid(characteristic.getService()), BleUtils.characteristicUuid(characteristic));

        if (listener == null)
            return;
        listener.onCharacteristicUpdate(device, characteristic, success);
    }

    @Override
    public void onCharacteristicChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
        // Notification values go to BleManagerCallbacks, not to the per-request listeners.
        if (callbacks != null)
            callbacks.onCharacteristicChanged(device, characteristic);
    }

    @Override
    public void onNotificationStateChanged(BleDevice device, BluetoothGattCharacteristic characteristic, boolean success) {
        // Confirms a notify change with the "n" key; without a registered listener the result is
        // dropped.
        CharacteristicListener listener = getCallback("n", device.getAddress(), BleUtils.serviceUuid(characteristic.getService()), BleUtils.characteristicUuid(characteristic));

        if (listener == null)
            return;
        listener.onCharacteristicUpdate(device, characteristic, success);
    }

    @Override
    public void onCharacteristicWritten(BleDevice device, BluetoothGattCharacteristic characteristic, boolean success) {
        CharacteristicListener listener = getCallback("w", device.getAddress(), BleUtils.serviceUuid(characteristic.getService()), BleUtils.characteristicUuid(characteristic));

        if (listener == null)
            return;
        listener.onCharacteristicUpdate(device, characteristic, success);
    }

    public void readCharacteristic(String deviceAddress, String serviceUuid, String characteristicUuid, CharacteristicListener callback) throws BleException {
        BleDevice bleDevice = getDevice(deviceAddress);
        if (bleDevice == null)
            throw new BleException(BleResult.BluetoothAdapterResultDeviceNotConnected);
        // Registered before the device call so that a fast result finds it. If the call throws,
        // the registration stays in place.
        putCallback("r", deviceAddress, serviceUuid, characteristicUuid, callback);
        bleDevice.readCharacteristic(serviceUuid, characteristicUuid);
    }

    public void writeCharacteristic(String deviceAddress, String serviceUuid, String characteristicUuid, byte[] data, CharacteristicListener callback) throws BleException {
        BleDevice device = getDevice(deviceAddress);
        if (device == null)
            throw new BleException(BleResult.BluetoothAdapterResultDeviceNotConnected);
        // Registering first matters here: when queueing fails, BleDevice reports the failure
        // before returning, and onCharacteristicWritten finds this "w" listener.
        putCallback("w", deviceAddress, serviceUuid, characteristicUuid, callback);
        device.writeCharacteristic(serviceUuid, characteristicUuid, data);
    }

    public void setNotification(String deviceAddress, String serviceUuid, String characteristicUuid, boolean enable, CharacteristicListener callback) throws BleException {
        BleDevice device = getDevice(deviceAddress);
        if (device == null)
            throw new BleException(BleResult.BluetoothAdapterResultDeviceNotConnected);
        putCallback("n", deviceAddress, serviceUuid, characteristicUuid, callback);
        device.setNotification(serviceUuid, characteristicUuid, enable);
    }

}
