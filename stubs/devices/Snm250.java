// Stand-in for the Sonomed SNM-250 fetal monitor that ktg.sonomed.SonomedResearchActivity downloads a research from, a
// device these machines lack. It plays the monitor's side over Robolectric's Bluetooth shadows (see LeDevice): the serial
// service FEFB with its four characteristics (TX takes commands, RX sends data, RX credits are the app's grant of RX
// notifications, TX credits the monitor's grant), every RX notification spending one credit of the app's. The commands
// READ_RS_HDR (the analysis of the research) and READD (the research) are answered "\r\nYES\r\n" or "\r\nNO\r\n"; after
// "YES" the app's 'C' starts an XMODEM-CRC transfer: 1024-byte blocks (STX, number, its complement, data padded with
// 0x1A, the CRC-16 of com.dormevio.catvis.AnisBuffer high byte first), each sent again on NAK and followed on ACK by the
// next, then EOT, and on its ACK "\r\nOK\r\n". The research is the last recording of the monitor (Recording) in the format
// that AnisBuffer and CtgRecord parse: a 256-byte header, then packs of six samples (16 a second) with their CRC.
package devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dormevio.catvis.AnisBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

public final class Snm250 extends LeDevice {
    public static final String NAME = "SNM-250";
    static final String ADDRESS = "00:80:25:00:02:50";
    static final String SERIAL_NUMBER = "25010042a7c3f0916e5b";
    static final UUID SERVICE = UUID.fromString("0000fefb-0000-1000-8000-00805f9b34fb");
    static final UUID TX = UUID.fromString("00000001-0000-1000-8000-008025000000");
    static final UUID RX = UUID.fromString("00000002-0000-1000-8000-008025000000");
    static final UUID RX_CREDITS = UUID.fromString("00000003-0000-1000-8000-008025000000");
    static final UUID TX_CREDITS = UUID.fromString("00000004-0000-1000-8000-008025000000");
    private static final int SAMPLES_PER_SECOND = 16;
    private static final int BLOCK = 1024;
    private static final byte STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15, CRC_MODE = 0x43, PADDING = 0x1A;
    private static final byte[] YES = "\r\nYES\r\n".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] NO = "\r\nNO\r\n".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] OK = "\r\nOK\r\n".getBytes(StandardCharsets.US_ASCII);

    private final BluetoothGattCharacteristic rx;
    private final BluetoothGattCharacteristic txCredits;
    private final byte[] research;
    private final byte[] analysis;
    private final ArrayDeque<byte[]> outbox = new ArrayDeque<>();
    private int credits;
    /** The transfer that the app's 'C' starts, the block sent last (0 before the first) and whether EOT is sent. */
    private byte[] transfer;
    private int block;
    private boolean ended;
    private int damagedBlock = -1;
    private int refusedBlocks;

    /** A monitor that holds the research of its last recording, of the given minutes (none for 0). */
    public Snm250(int minutes) {
        super(ADDRESS, NAME, SERVICE);
        BluetoothGattService serial = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        serial.addCharacteristic(characteristic(TX, write, false));
        serial.addCharacteristic(rx = characteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true));
        serial.addCharacteristic(characteristic(RX_CREDITS, write, false));
        serial.addCharacteristic(txCredits = characteristic(TX_CREDITS, BluetoothGattCharacteristic.PROPERTY_INDICATE, true));
        services.add(serial);
        int samples = minutes * 60 * SAMPLES_PER_SECOND;
        research = minutes > 0 ? research(samples) : null;
        analysis = minutes > 0 ? analysis(samples) : null;
    }

    /** The next sending of this block (from 1) is damaged on the air. */
    public void damageBlock(int number) {
        damagedBlock = number;
    }

    /** How many blocks the app refused (NAK) and was sent again. */
    public int refusedBlocks() {
        return refusedBlocks;
    }

    @Override
    void onSubscribed(UUID characteristic, byte[] value) {
        if (TX_CREDITS.equals(characteristic) && value[0] != 0) notifyOnce(txCredits, new byte[]{(byte) 128});
    }

    @Override
    void onWritten(UUID characteristic, byte[] value) {
        if (RX_CREDITS.equals(characteristic)) {
            credits = value[0] & 0xff;
        } else if (TX.equals(characteristic)) {
            String command = new String(value, StandardCharsets.US_ASCII);
            if (command.equals("READ_RS_HDR\r")) {
                answer(analysis);
            } else if (command.equals("READD\r")) {
                answer(research);
            } else if (value.length == 1 && transfer != null) {
                xmodem(value[0]);
            }
        }
        flush();
    }

    @Override
    void onDisconnected() {
        outbox.clear();
        transfer = null;
        credits = 0;
    }

    private void answer(byte[] data) {
        transfer = data;
        block = 0;
        ended = false;
        outbox.add(data == null ? NO : YES);
    }

    private void xmodem(byte received) {
        if (received == NAK && block > 0) {
            refusedBlocks++;
        } else if (received == ACK && ended) {
            transfer = null;
            outbox.add(OK);
            return;
        } else if (received == ACK || (received == CRC_MODE && block == 0)) {
            if (block * BLOCK >= transfer.length) {
                ended = true;
            } else {
                block++;
            }
        } else {
            return;
        }
        if (ended) {
            outbox.add(new byte[]{EOT});
            return;
        }
        byte[] packet = new byte[BLOCK + 5];
        packet[0] = STX;
        packet[1] = (byte) block;
        packet[2] = (byte) (255 - (block & 0xff));
        Arrays.fill(packet, 3, BLOCK + 3, PADDING);
        int from = (block - 1) * BLOCK;
        System.arraycopy(transfer, from, packet, 3, Math.min(BLOCK, transfer.length - from));
        long crc = AnisBuffer.calcCrc16(packet, 3, BLOCK + 3);
        packet[BLOCK + 3] = (byte) (crc >> 8);
        packet[BLOCK + 4] = (byte) crc;
        if (block == damagedBlock) {
            damagedBlock = -1;
            packet[3 + BLOCK / 2] ^= 0x10;
        }
        for (int i = 0; i < packet.length; i += NOTIFICATION_SIZE) {
            outbox.add(Arrays.copyOfRange(packet, i, Math.min(packet.length, i + NOTIFICATION_SIZE)));
        }
    }

    /** Sends what waits, one credit a notification. */
    private void flush() {
        while (credits > 0 && !outbox.isEmpty() && connected()) {
            credits--;
            notifyOnce(rx, outbox.poll());
        }
    }

    /** The research: a 256-byte header (length of the data, serial number, counter, fetuses), then the packs. */
    private static byte[] research(int samples) {
        int packs = samples / 6;
        ByteBuffer buffer = ByteBuffer.allocate(256 + packs * 32).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("SNM-250".getBytes(StandardCharsets.US_ASCII));
        int length = packs * 32;
        buffer.put(39, (byte) length).put(40, (byte) (length >> 8)).put(41, (byte) (length >> 16));
        buffer.position(51);
        buffer.put(SERIAL_NUMBER.getBytes(StandardCharsets.US_ASCII));
        buffer.position(85);
        buffer.put("17".getBytes(StandardCharsets.US_ASCII)).put((byte) 0xff);
        buffer.put(103, (byte) '1');
        byte[] bytes = buffer.array();
        for (int pack = 0; pack < packs; pack++) {
            int pos = 256 + pack * 32;
            for (int j = 0; j < 6; j++) {
                double t = (pack * 6 + j) / (double) SAMPLES_PER_SECOND;
                int hr = (int) Math.round(Recording.fhr(t) * 10);
                bytes[pos + j * 5] = (byte) hr;
                bytes[pos + j * 5 + 1] = (byte) ((hr >> 8 & 0x7f) | (Recording.moving(t) ? 0x80 : 0));
                bytes[pos + j * 5 + 3] = (byte) Math.round(Recording.toco(t));
            }
            long crc = AnisBuffer.calcCrc16(bytes, pos, pos + 30);
            bytes[pos + 30] = (byte) crc;
            bytes[pos + 31] = (byte) (crc >> 8);
        }
        return bytes;
    }

    /**
     * The analysis of the research in the layout com.dormevio.catvis.RecordHeader reads: its length in samples, one
     * fetus, and the parameters of the first fetus from 0x28 on (record minutes, signal loss, basal rate, accelerations
     * over 10 and 15 beats, decelerations, LTV, STV and movements per hour; what is not worked out here is 0); no marks.
     */
    private static byte[] analysis(int samples) {
        double[] fhr = new double[samples];
        double lost = 0;
        int movements = 0;
        for (int i = 0; i < samples; i++) {
            double t = i / (double) SAMPLES_PER_SECOND;
            fhr[i] = Recording.fhr(t);
            if (fhr[i] == 0) lost++;
            if (Recording.moving(t) && !Recording.moving(t - 1.0 / SAMPLES_PER_SECOND)) movements++;
        }
        double[] valid = Arrays.stream(fhr).filter(f -> f > 0).sorted().toArray();
        double basal = valid[valid.length / 2];
        double minutes = samples / (60.0 * SAMPLES_PER_SECOND);
        double[] epochs = new double[(int) (minutes * 16)];
        for (int e = 0; e < epochs.length; e++) {
            epochs[e] = Arrays.stream(fhr, e * samples / epochs.length, (e + 1) * samples / epochs.length).filter(f -> f > 0).average().orElse(basal);
        }
        double stv = 0, stvBpm = 0, ltv = 0, ltvBpm = 0;
        for (int e = 1; e < epochs.length; e++) {
            stv += Math.abs(60000 / epochs[e] - 60000 / epochs[e - 1]) / (epochs.length - 1);
            stvBpm += Math.abs(epochs[e] - epochs[e - 1]) / (epochs.length - 1);
        }
        for (int m = 0; m + 16 <= epochs.length; m += 16) {
            double[] minute = Arrays.copyOfRange(epochs, m, m + 16);
            double high = Arrays.stream(minute).max().getAsDouble(), low = Arrays.stream(minute).min().getAsDouble();
            ltv += (60000 / low - 60000 / high) / (epochs.length / 16);
            ltvBpm += (high - low) / (epochs.length / 16);
        }
        ByteBuffer header = ByteBuffer.allocate(5120).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(0, samples).putInt(12, 1);
        header.position(0x28);
        header.putFloat((float) minutes).putInt(0);
        header.putFloat((float) (lost * 100 / samples)).putInt(0);
        header.putFloat((float) basal).putInt(0);
        header.putInt(episodes(fhr, basal + 10, 10)).putInt(0);
        header.putInt(episodes(fhr, basal + 15, 15)).putInt(0);
        header.putInt(episodes(Arrays.stream(fhr).map(f -> f > 0 ? -f : -basal).toArray(), -(basal - 15), 15)).putInt(0);
        header.putInt(episodes(Arrays.stream(fhr).map(f -> f > 0 ? -f : -basal).toArray(), -(basal - 20), 20)).putInt(0);
        header.putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
        header.putFloat((float) ltv).putFloat((float) ltvBpm).putInt(0);
        header.putFloat(0).putInt(0);
        header.putFloat((float) stv).putFloat((float) stvBpm).putInt(0);
        header.putFloat((float) (movements / (minutes / 60))).putInt(0);
        return header.array();
    }

    /** The runs of samples above the level that last at least the seconds given. */
    private static int episodes(double[] values, double level, int seconds) {
        int count = 0, run = 0;
        for (double value : values) {
            run = value > level ? run + 1 : 0;
            if (run == seconds * SAMPLES_PER_SECOND) count++;
        }
        return count;
    }
}
