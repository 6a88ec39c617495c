// Stand-in for the Bluetooth LE fetal monitor that services.BluetoothMonitorService connects to, a device these machines
// lack. It plays the monitor's side over Robolectric's Bluetooth shadows (see LeDevice): it advertises service FFF0,
// offers its data characteristic FFF1 and the device information (serial and model number), and once the app subscribes
// streams what it measures (Recording) in the frames that com.taltavel.lmtpdecorder.data.FhrByteDataBuffer takes apart:
// every quarter of a second ten 107-byte sound frames (0x55 0xAA, type 8, 100 samples of 8-bit heart sound at
// 4000 Hz, 4 unused bytes) and one 10-byte data frame (0x55 0xAA, type 3, heart rate, second heart rate, uterine
// activity, movement, signal, battery, and the sum of bytes 3 to 8 as FhrCommandMaker sums its commands).
package devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.UUID;

public final class FetalMonitor extends LeDevice {
    public static final String NAME = "LMTP-FM";
    static final String ADDRESS = "00:1B:10:4D:00:01";
    static final String SERIAL_NUMBER = "FM2401150007";
    static final String MODEL_NUMBER = "LMTP-FM 2";
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID DATA = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID MODEL = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    static final UUID SERIAL = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    private static final long FRAME_PERIOD = 250;
    private static final int SOUND_FRAMES = 10;
    private static final int SOUND_SAMPLES = 100;

    private final BluetoothGattCharacteristic data;
    private boolean streaming;
    /** Heart sound samples measured since the monitor was switched on; they give its time. */
    private long samples;

    public FetalMonitor() {
        super(ADDRESS, NAME, SERVICE);
        BluetoothGattService monitor = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = characteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        monitor.addCharacteristic(data);
        BluetoothGattService information = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic model = characteristic(MODEL, BluetoothGattCharacteristic.PROPERTY_READ, false);
        model.setValue(MODEL_NUMBER);
        BluetoothGattCharacteristic serial = characteristic(SERIAL, BluetoothGattCharacteristic.PROPERTY_READ, false);
        serial.setValue(SERIAL_NUMBER);
        information.addCharacteristic(model);
        information.addCharacteristic(serial);
        services.add(monitor);
        services.add(information);
    }

    @Override
    void onSubscribed(UUID characteristic, byte[] value) {
        boolean on = DATA.equals(characteristic) && value[0] != 0;
        if (on && !streaming) handler.postDelayed(this::measure, FRAME_PERIOD);
        streaming = on;
    }

    @Override
    void onWritten(UUID characteristic, byte[] value) {
    }

    @Override
    void onDisconnected() {
        streaming = false;
    }

    /** A quarter of a second measured and sent. */
    private void measure() {
        if (!streaming || !connected()) {
            streaming = false;
            return;
        }
        for (int i = 0; i < SOUND_FRAMES; i++) {
            byte[] frame = new byte[107];
            frame[0] = 0x55;
            frame[1] = (byte) 0xAA;
            frame[2] = 8;
            System.arraycopy(Recording.sound(samples, SOUND_SAMPLES), 0, frame, 3, SOUND_SAMPLES);
            samples += SOUND_SAMPLES;
            notify(data, frame);
        }
        double t = (double) samples / Recording.SOUND_RATE;
        double fhr = Recording.fhr(t);
        byte[] frame = {0x55, (byte) 0xAA, 3, (byte) Math.round(fhr), 0, (byte) Math.round(Recording.toco(t)),
                (byte) (Recording.moving(t) ? 1 : 0), (byte) (fhr > 0 ? 3 : 0), (byte) Math.max(1, 4 - (int) (t / 600)), 0};
        int sum = 0;
        for (byte b : Arrays.copyOfRange(frame, 3, 9)) sum += b;
        frame[9] = (byte) sum;
        notify(data, frame);
        handler.postDelayed(this::measure, FRAME_PERIOD);
    }
}
