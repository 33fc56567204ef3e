// Stand-in for a BLE peripheral (no device here), over Robolectric's Bluetooth shadows. It
// advertises a name and one service UUID to the adapter's LE scanner, accepts connectGatt and
// completes (or fails) the connection after connectGatt returns, offers one service with a
// readable, a writable and a notifying characteristic (the last with a user description and a
// client configuration descriptor), and pushes notifications once the central has enabled them.
// Its characteristics are the objects the central discovers, so they hold what is read and
// written.
package peripheral;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

/**
 * Each connectGatt gets the service as discoverable, and the connection outcome arrives only when
 * the main looper runs the posted task: while failures remain, each attempt uses up one and its
 * callback sees failStatus with STATE_DISCONNECTED, otherwise that gatt becomes the central. The
 * central is set only on success, so pushNotification returns false before any successful
 * connection. Notifications count as enabled only when the client configuration descriptor holds
 * exactly ENABLE_NOTIFICATION_VALUE, so the indication value does not count. A pushed value is
 * stored in the characteristic before onCharacteristicChanged receives it.
 */
public class BlePeripheral {
    public static final UUID READABLE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITABLE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFYING = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final UUID USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final BluetoothGattService service;
    private final String name;
    private final int rssi;
    private BluetoothGatt central;
    private int failStatus;
    private int failures;

    public BlePeripheral(String address, String name, UUID serviceUuid, int rssi, byte[] readableValue) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.name = name;
        this.rssi = rssi;
        shadowOf(device).setName(name);
        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic readable = new BluetoothGattCharacteristic(READABLE,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        readable.setValue(readableValue);
        service.addCharacteristic(readable);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITABLE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(NOTIFYING,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifying.addDescriptor(new BluetoothGattDescriptor(USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ));
        notifying.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifying);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /**
     * Puts this device's advertisement (flags, the 128-bit service UUID and the name) in reach of
     * the adapter's LE scanner, which needs the adapter on.
     */
    public void advertise(BluetoothAdapter adapter) {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(2);
        ad.write(0x01);
        ad.write(0x06);
        ad.write(17);
        ad.write(0x07);
        UUID uuid = service.getUuid();
        ad.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array());
        byte[] nameBytes = name.getBytes();
        ad.write(nameBytes.length + 1);
        ad.write(0x09);
        ad.writeBytes(nameBytes);
        ScanRecord record = ScanRecord.parseFromBytes(ad.toByteArray());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, rssi, 0));
    }

    /**
     * The next count connection attempts fail with status.
     */
    public void failConnections(int status, int count) {
        failStatus = status;
        failures = count;
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        shadowOf(gatt).addDiscoverableService(service);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failures > 0) {
                failures--;
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, failStatus,
                        BluetoothProfile.STATE_DISCONNECTED);
            } else {
                central = gatt;
                shadowOf(gatt).notifyConnection(device.getAddress());
            }
        });
    }

    /**
     * Sends value from the notifying characteristic; false unless the connected central enabled
     * notifications in its client configuration descriptor.
     */
    public boolean pushNotification(byte[] value) {
        BluetoothGattCharacteristic notifying = service.getCharacteristic(NOTIFYING);
        if (central == null || !shadowOf(central).isConnected() || !Arrays.equals(
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notifying.getDescriptor(CLIENT_CONFIG).getValue())) {
            return false;
        }
        notifying.setValue(value);
        shadowOf(central).getGattCallback().onCharacteristicChanged(central, notifying, value);
        return true;
    }
}
