/*
 * Wraps one remote BLE device: it opens a GATT connection with itself as the callback, caches the
 * discovered services, and passes each platform callback on to a GattEventListener, with a success
 * flag taken from status == GATT_SUCCESS. Read, write and notify first look up the service by UUID
 * string in the cached list and then the characteristic, throwing BleException with a BleResult
 * when either is missing, so discoverServices must have delivered services before they can find
 * anything. The gatt handle and the services list are shared state that close() resets; close runs
 * on connect, on any non-success connection status and on STATE_DISCONNECTED. A failure with
 * status 133 starts one reconnect with the saved context, guarded by canRetry.
 */
package app.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.util.List;
import java.util.UUID;

/**
 * 蓝牙设备类
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
class BleDevice extends BluetoothGattCallback {
    /**
     * setNotification writes the enable or disable value only to descriptors whose UUID equals
     * this constant.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final GattEventListener listener;
    /**
     * Signal strength recorded by the scanner through setRssi; onReadRemoteRssi does not change
     * it.
     */
    private int rssi;
    /**
     * Set true only on a successful STATE_CONNECTED callback and false on failure or disconnect;
     * BleManager.connect reads it to skip a second connection.
     */
    private boolean connected;
    /**
     * Handle returned by connectGatt; connect and reconnect set it and close sets it back to null.
     */
    private BluetoothGatt gatt;
    /**
     * Permits the single automatic reconnect after status 133; reconnect sets it false.
     */
    boolean canRetry = true;
    /**
     * Saved by connect so that reconnect, which runs inside a GATT callback with no context at
     * hand, can call connectGatt again.
     */
    private Context context;
    /**
     * 服务列表
     */
    private List<BluetoothGattService> services;
    /**
     * Pending receiver for one discovery request; onServicesDiscovered answers it and then clears
     * it.
     */
    private ServicesDiscoveredListener servicesListener;
    /**
     * discovered is true when the list came from the cache or when discovery ended with
     * GATT_SUCCESS.
     */
    public interface ServicesDiscoveredListener {
        void onServicesReady(List<BluetoothGattService> services, boolean discovered);
    }

    /**
     * listener may be null; every callback checks it before calling it.
     */
    public BleDevice(BluetoothDevice device, GattEventListener listener) {
        this.device = device;
        this.listener = listener;
    }

    /**
     * The services list is cleared in place, so a list already handed out by getServices becomes
     * empty as well, and the next discoverServices goes back to the device instead of answering
     * from the cache.
     */
    private void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        if (services != null) {
            services.clear();
            services = null;
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }


    public GattEventListener getListener() {
        return listener;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isConnected() {
        return connected;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void requestMtu(int mtu){
        // The new MTU is reported later through onMtuChanged.
        gatt.requestMtu(mtu);

    }

    /**
     * Reuses the context saved by connect and clears canRetry, so the retry cannot repeat.
     */
    public void reconnect() {
        canRetry = false;
        gatt = device.connectGatt(context, false, this);
    }

    public String getAddress() {
        return BleUtils.deviceAddress(device);
    }

    public String getName() {
        return device.getName();
    }

    /**
     * Returns the cached list itself, which is null before discovery and after close.
     */
    public List<BluetoothGattService> getServices() {
        return services;
    }

    /**
     * Linear scan that compares the caller's string with BleUtils.serviceUuid of each service
     * using String.equals, so the caller must pass the same text form BleUtils produces. Returns
     * the first match, or null when no match is found or nothing has been discovered yet.
     */
    public BluetoothGattService getService(String serviceUUID) {

        if (services == null) return null;
        for (BluetoothGattService service : services) {

            if (serviceUUID.equals(BleUtils.serviceUuid(service)))
                return service;
        }

        return null;
    }

    public List<BluetoothGattCharacteristic> getCharacteristics(BluetoothGattService service) {

        return service.getCharacteristics();
    }


    /**
     * false asks connectGatt for a direct attempt. A handle left from an earlier attempt is closed
     * first.
     */
    public void connect(Context context) {
        this.context = context;
        close();
        gatt = device.connectGatt(context, false, this);
    }

    public void disconnect() {
        // Any Throwable is swallowed; the handle stays open here, and the outcome arrives through
        // onConnectionStateChange with STATE_DISCONNECTED, which then closes it.
        try {
            if (gatt != null)
                gatt.disconnect();
        } catch (Throwable ignore) {
        }
    }

    /**
     * 发现蓝牙设备服务
     *
     * @param listener 服务发现监听者
     */
    public void discoverServices(ServicesDiscoveredListener listener) {

        // A cached list is answered at once, before the method returns; otherwise the answer comes
        // later from onServicesDiscovered. Only one listener can wait at a time, so a second call
        // made before the result arrives replaces the first listener.
        if (services != null) {
            listener.onServicesReady(services, true);
        } else {
            servicesListener = listener;
            gatt.discoverServices();
        }

    }

    /**
     * push read command
     *
     * @param serviceUuid        服务UUID
     * @param characteristicUuid 特征UUID
     */
    public void readCharacteristic(String serviceUuid, String characteristicUuid) throws BleException {


        // The value arrives later through onCharacteristicRead; a characteristicUuid that does not
        // parse makes UUID.fromString throw IllegalArgumentException.
        BluetoothGattService service = getService(serviceUuid);

        if (service == null)
            throw new BleException(BleResult.BluetoothAdapterResultServiceNotFound);


        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));


        if (characteristic == null)
            throw new BleException(BleResult.BluetoothAdapterResultCharacteristicsNotFound);


        gatt.readCharacteristic(characteristic);

    }

    /**
     * 开启或者关闭蓝牙Notify通知服务
     *
     * @param serviceUuid        服务UUID
     * @param characteristicUuid 特征UUID
     * @param enable             是否开启Notify
     */
    public void setNotification(String serviceUuid, String characteristicUuid, boolean enable) throws BleException {
        // The service lookup runs before the gatt check. After close both services and gatt are
        // null, so a closed device reports ServiceNotFound rather than DeviceNotConnected.
        BluetoothGattService service = getService(serviceUuid);

        if (service == null)
            throw new BleException(BleResult.BluetoothAdapterResultServiceNotFound);


        if (gatt == null)
            throw new BleException(BleResult.BluetoothAdapterResultDeviceNotConnected);


        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
        if (characteristic == null)
            throw new BleException(BleResult.BluetoothAdapterResultCharacteristicsNotFound);


        int property = characteristic.getProperties();
        // Example: properties 0x12 (read and notify) masked with PROPERTY_NOTIFY (0x10) gives 0x10
        // and passes, while 0x02 (read only) gives 0 and throws; a characteristic with only the
        // indicate property is rejected too.
        if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != BluetoothGattCharacteristic.PROPERTY_NOTIFY)
            throw new BleException(BleResult.BluetoothAdapterResultCharacteristicsPropertyNotSupport);


        // Enables or disables delivery on this side first; the descriptor write that follows tells
        // the device.
        gatt.setCharacteristicNotification(characteristic, enable);
        // Only the client configuration descriptor gets the value, and its completed write
        // produces the one onDescriptorWrite.
        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
        // When the characteristic has no matching descriptor, nothing is written and
        // onNotificationStateChanged never reports back for this request.
        if (descriptors != null) {
            for (BluetoothGattDescriptor descriptor : descriptors) {
                if (!CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid()))
                    continue;

                descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }

    }

    /**
     * 向某特征值的某Characteristi写数据
     *
     * @param serviceUuid        服务UUID
     * @param characteristicUuid 特征UUID
     * @param bytes              要写入的数据
     */
    public void writeCharacteristic(String serviceUuid, String characteristicUuid, byte[] bytes) throws BleException {
        BluetoothGattService service = getService(serviceUuid);
        if (service == null)
            throw new BleException(BleResult.BluetoothAdapterResultServiceNotFound);


        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));


        if (characteristic == null)
            throw new BleException(BleResult.BluetoothAdapterResultCharacteristicsNotFound);


        // The value is set on the shared characteristic object, and the no-response write type is
        // chosen before queueing.
        characteristic.setValue(bytes);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        boolean success = gatt.writeCharacteristic(characteristic);


        // A false return means the write was never queued, so failure is reported at once, before
        // this method returns; a true return is followed later by onCharacteristicWrite.
        if (listener != null && !success)
            listener.onCharacteristicWritten(this, characteristic, false);
    }


    /**
     * callback override
     *
     * @param gatt           蓝牙Gatt
     * @param characteristic 触发事件的Characteristic
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        // Incoming notifications go straight to the listener; the new value is read from the
        // characteristic.
        if (listener != null)
            listener.onCharacteristicChanged(this, characteristic);
    }
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);


        if (listener != null)
            listener.onCharacteristicRead(this, characteristic, status == BluetoothGatt.GATT_SUCCESS);

    }
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);


        if (listener != null)
            listener.onCharacteristicWritten(this, characteristic, status == BluetoothGatt.GATT_SUCCESS);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);


        // Any non-success status counts as failure, whatever newState says.
        if (status != BluetoothGatt.GATT_SUCCESS) {

            // Closing first gives reconnect a fresh handle instead of reusing the failed one.
            close();
            // status 133: retry the connection once
            if (status == 133 && canRetry){
                reconnect();
            }else {
                connected = false;
                if (listener != null)
                    listener.onConnectionFailed(this);
            }
        } else {
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                connected = true;
                if (listener != null)
                    listener.onConnected(this);

                // Runs after onConnected, so the listener learns of the connection before the high
                // connection priority is requested on Lollipop and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }


            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Dropping the handle and the cached services means a later connect and discovery
                // start over.
                close();
                connected = false;
                if (listener != null) {
                    listener.onDisconnected(this);
                }
            }
        }
    }
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);


    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);


        if (listener != null) {
            // Raised for any descriptor write; the descriptor's characteristic is passed so
            // BleManager can find the notify listener for it.
            listener.onNotificationStateChanged(this, descriptor.getCharacteristic(), status == BluetoothGatt.GATT_SUCCESS);
        }
    }
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);


        if (listener != null) {
            listener.onMtuChanged(this, mtu, status == BluetoothGatt.GATT_SUCCESS);
        }
    }
    /**
     * Neither this nor the descriptor-read and reliable-write callbacks do more than call super.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);


    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);



    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        // Cached whatever the status, so a later discoverServices answers from this list with
        // discovered set to true.
        this.services = gatt.getServices();

        if (servicesListener != null) {
            servicesListener.onServicesReady(services, status == BluetoothGatt.GATT_SUCCESS);
            // Cleared after delivery so that one request gets exactly one answer.
            servicesListener = null;
        }
    }
}
