// Stand-in for the radio side of a Bluetooth LE device that these machines lack (FetalMonitor and Snm250 build on it).
// Robolectric's Bluetooth shadows are the phone's radio: while switched on the device advertises its name and scan
// record to every LE scan, takes the app's GATT connections, offers its service, and delivers its answers and
// notifications one message after another on the main looper, as the Bluetooth stack would.
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public abstract class LeDevice {
    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** A notification carries at most 20 bytes: the default ATT MTU of 23 less its header. */
    static final int NOTIFICATION_SIZE = 20;
    private static final long ADVERTISING_INTERVAL = 1000;

    final Handler handler = new Handler(Looper.getMainLooper());
    final BluetoothDevice device;
    /** The services the device offers; the subclass adds them. */
    final List<BluetoothGattService> services = new ArrayList<>();
    private final byte[] scanRecord;
    private final List<BluetoothGatt> asked = new ArrayList<>();
    private boolean on;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    LeDevice(String address, String name, UUID advertisedService) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectionAsked);
        long uuid16 = advertisedService.getMostSignificantBits() >>> 32;
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) uuid16, (byte) (uuid16 >> 8), (byte) (name.length() + 1), 0x09}, 0, 9);
        record.write(name.getBytes(), 0, name.length());
        scanRecord = record.toByteArray();
    }

    /** Switches the device on, or brings it back in range: it advertises and takes the connections asked for meanwhile. */
    public void switchOn() {
        on = true;
        advertise();
        for (BluetoothGatt waiting : new ArrayList<>(asked)) connect(waiting);
    }

    /** Switches the device off, or takes it out of range: a connection is lost. */
    public void switchOff() {
        on = false;
        BluetoothGatt lost = gatt;
        gatt = null;
        if (lost != null && shadowOf(lost).isConnected()) {
            shadowOf(lost).notifyDisconnection(device.getAddress());
        }
        onDisconnected();
    }

    /** The name and the service in the scan record, to every scan running, while the device is on and free. */
    private void advertise() {
        if (!on) return;
        if (gatt == null) {
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                scan.onLeScan(device, -60, scanRecord);
            }
        }
        handler.postDelayed(this::advertise, ADVERTISING_INTERVAL);
    }

    /** The app calls connectGatt: a device in range answers after it returns, one out of range when it comes back. */
    private void onConnectionAsked(BluetoothGatt asking) {
        for (BluetoothGattService service : services) shadowOf(asking).addDiscoverableService(service);
        asked.add(asking);
        if (on) handler.post(() -> connect(asking));
    }

    private void connect(BluetoothGatt asking) {
        asked.remove(asking);
        if (!on || shadowOf(asking).isClosed()) return;
        gatt = asking;
        app = shadowOf(asking).getGattCallback();
        shadowOf(asking).setGattCallback(new Link(asking, app));
        shadowOf(asking).notifyConnection(device.getAddress());
    }

    /** Whether the app's connection is up: not lost, disconnected or closed. */
    boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** Sends the bytes as notifications of the characteristic, NOTIFICATION_SIZE at most each. */
    void notify(BluetoothGattCharacteristic characteristic, byte[] bytes) {
        for (int i = 0; i < bytes.length && connected(); i += NOTIFICATION_SIZE) {
            notifyOnce(characteristic, Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + NOTIFICATION_SIZE)));
        }
    }

    /** Sends one notification of the characteristic. */
    void notifyOnce(BluetoothGattCharacteristic characteristic, byte[] bytes) {
        characteristic.setValue(bytes);
        app.onCharacteristicChanged(gatt, characteristic, bytes);
    }

    /** The app wrote a client configuration: notifications of the characteristic are on (or off). */
    abstract void onSubscribed(UUID characteristic, byte[] value);

    /** The app wrote the characteristic. */
    abstract void onWritten(UUID characteristic, byte[] value);

    /** The connection is lost or closed. */
    abstract void onDisconnected();

    static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, boolean notifies) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notifies) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    /** Between the shadow of the app's connection and the app's callback: what the app asks reaches the device, and every answer comes later. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt link;
        private final BluetoothGattCallback app;

        Link(BluetoothGatt link, BluetoothGattCallback app) {
            this.link = link;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link == gatt) {
                gatt = null;
                onDisconnected();
            }
            handler.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue().clone();
            handler.post(() -> {
                app.onDescriptorWrite(g, descriptor, status);
                if (link == gatt) onSubscribed(descriptor.getCharacteristic().getUuid(), value);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            handler.post(() -> {
                app.onCharacteristicWrite(g, characteristic, status);
                if (link == gatt) onWritten(characteristic.getUuid(), value);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            handler.post(() -> app.onCharacteristicRead(g, characteristic, value, status));
        }
    }
}
