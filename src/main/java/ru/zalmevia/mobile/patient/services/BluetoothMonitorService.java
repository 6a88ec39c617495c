/*
 * Runs one examination over a GATT link. start prepares audio and connects; the GATT callbacks
 * subscribe to the monitor's data characteristic, then read serial and model one after the other,
 * and rebuild frames from each notification. Sound frames are played and, while recording, written
 * to the wave file under the class lock. Data frames move to the main thread, where they become
 * chart points and, while recording, samples. The public record methods move the EState between
 * Empty, Recording, Pause and the Complete states, and setState posts each change to the callback.
 */
package ru.zalmevia.mobile.patient.services;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.taltavel.lmtpdecorder.audio.MyAudioTrack8Bit;
import com.taltavel.lmtpdecorder.data.BluetoothData;
import com.taltavel.lmtpdecorder.data.FhrByteDataBuffer;
import com.taltavel.lmtpdecorder.record.FileRecord;

import java.io.File;
import java.util.UUID;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.ExaminationMetaInfo;
import ru.zalmevia.mobile.patient.examination.EState;
import ru.zalmevia.mobile.patient.examination.ExaminationData;
import ru.zalmevia.mobile.patient.models.PSChartData;

/**
 * Connects to the fetal monitor over Bluetooth LE, decodes its stream, plays the heart sound and
 * keeps the examination: its state, the monitor samples and the heart sound wave file to upload.
 * It is started so that it outlives the screen's rotation, and bound to be controlled. Callbacks
 * come on the main thread.
 */
public class BluetoothMonitorService extends Service {
    /**
     * The service and characteristic the monitor streams on; onServicesDiscovered does nothing
     * when this service is absent.
     */
    private static final UUID MONITOR_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID MONITOR_DATA_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * readDeviceInformation skips a read when this service or the characteristic is missing, and
     * because the model read is started from the serial result, a skipped serial read means the
     * model is never read either.
     */
    private static final UUID DEVICE_INFORMATION_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID MODEL_NUMBER_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    private static final UUID SERIAL_NUMBER_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");

    // Events passed to onConnectionStatusChanged
    private static final int EVENT_CONNECTING = 13;
    /**
     * A reconnection is reported as EVENT_CONNECTED followed by EVENT_RECONNECTED, both from
     * onConnected.
     */
    private static final int EVENT_RECONNECTED = 14;
    private static final int EVENT_CONNECTED = 16;
    private static final int EVENT_CONNECTION_FAILED = 20;
    private static final int EVENT_CONNECTION_LOST = 21;
    // Connection status held by the states
    private static final int STATUS_DISCONNECTED = 0;
    /**
     * The status is stored on the current EState, so every setState call copies it from the old
     * state into the new one.
     */
    private static final int STATUS_CONNECTING = 22;
    private static final int STATUS_CONNECTED = 23;

    /**
     * Sound frame (107 bytes): 0x55 0xAA, type, 100 samples of 8-bit heart sound at 4000 Hz, then
     * 4 bytes that are not used here.
     */
    private static final int SOUND_OFFSET = 3;
    /**
     * The samples sit at indices 3 through 102 of the frame; the four unused bytes are 103 to 106.
     */
    private static final int SOUND_LENGTH = 100;
    /**
     * Data frame (10 bytes): 0x55 0xAA, type, fhr, second fhr, toco, movement, signal, battery,
     * sum.
     */
    private static final int FHR_INDEX = 3;
    /**
     * Only fhr, toco and battery are read; fhr is read unsigned, while toco and battery stay
     * signed bytes.
     */
    private static final int TOCO_INDEX = 5;
    private static final int POWER_INDEX = 8;

    private final IBinder mBinder = new BluetoothBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Filled on the Bluetooth thread and emptied on the main thread in onDisconnected.
     */
    private final FhrByteDataBuffer mDataBuffer = new FhrByteDataBuffer();
    /**
     * Used by the Bluetooth thread in writeSound and by callers of startRecordWave and
     * stopRecordWave; every access goes through a synchronized method.
     */
    private final MyAudioTrack8Bit mAudioTrack = new MyAudioTrack8Bit();
    /**
     * Set by the bound client and cleared on unbind; each use checks for null because posted work
     * can run after unbinding.
     */
    private BluetoothMonitorCallback mCallback;
    private BluetoothDevice mDevice;
    /**
     * The current link; onDisconnected ignores any other gatt, so a late disconnect of an old link
     * cannot clear a newer one.
     */
    private BluetoothGatt mGatt;
    /**
     * Set by the first connection; it decides whether a disconnect retries and whether a connect
     * counts as a reconnect.
     */
    private boolean mWasConnected;
    /**
     * Held from the serial read until the model read, so both values are delivered together.
     */
    private String mSerialNumber;
    private ExaminationData.Monitor mMonitorData = new ExaminationData.Monitor();
    /**
     * Volatile because the Bluetooth thread reads it in writeSound to decide whether sound goes to
     * the file.
     */
    private volatile EState mState = new EState.Empty(mMonitorData, STATUS_DISCONNECTED);
    /**
     * A finished writer is kept, so setSavingFailed can reopen its file.
     */
    private FileRecord mFileRecord;
    private File mRecordFile;
    /**
     * Milliseconds recorded before the last start; the running part is counted from
     * mRecordLastStartTime, on the clock of SystemClock.elapsedRealtime.
     */
    private long mRecordedTime;
    /**
     * Only meaningful while Recording; pauseRecording and getRecordDuration add the time since it.
     */
    private long mRecordLastStartTime;

    /**
     * Returned from onBind, so a client in this process gets the service object and calls it
     * directly.
     */
    public class BluetoothBinder extends Binder {
        public BluetoothMonitorService getService() {
            return BluetoothMonitorService.this;
        }
    }

    /**
     * All four methods are called on the main thread: each comes from a post to mHandler, or from
     * onMonitorData, which itself runs posted.
     */
    public interface BluetoothMonitorCallback {
        void onConnectionStatusChanged(int connectionStatus);

        void onMonitorDataReceived(PSChartData data);

        void onCharacteristicsReceived(String serialNumber, String deviceModel);

        void onStateChanged(EState state);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery starts at once, and onConnected is posted so the status events are
                // handled on the main thread.
                gatt.discoverServices();
                mHandler.post(() -> onConnected());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The closed gatt is passed along so onDisconnected can tell an old link from the
                // current one.
                gatt.close();
                mHandler.post(() -> onDisconnected(gatt));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(MONITOR_SERVICE_UUID);
            // A device without the monitor service stays connected, but it never streams and its
            // serial and model are never read.
            if (service == null) return;
            BluetoothGattCharacteristic data = service.getCharacteristic(MONITOR_DATA_UUID);
            gatt.setCharacteristicNotification(data, true);
            BluetoothGattDescriptor descriptor = data.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // One request at a time: the device information is read once the data is subscribed.
            readDeviceInformation(gatt, SERIAL_NUMBER_UUID);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (SERIAL_NUMBER_UUID.equals(characteristic.getUuid())) {
                mSerialNumber = characteristic.getStringValue(0);
                readDeviceInformation(gatt, MODEL_NUMBER_UUID);
            } else if (MODEL_NUMBER_UUID.equals(characteristic.getUuid())) {
                // Copied before posting, so the callback on the main thread gets the serial paired
                // with this model.
                String serialNumber = mSerialNumber;
                String deviceModel = characteristic.getStringValue(0);
                mHandler.post(() -> {
                    if (mCallback != null) mCallback.onCharacteristicsReceived(serialNumber, deviceModel);
                });
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // The buffer gathers bytes across notifications, and the loop takes out every whole
            // frame it can, skipping null results.
            mDataBuffer.addDatas(value, 0, value.length);
            while (mDataBuffer.canRead()) {
                BluetoothData bag = mDataBuffer.getBag();
                if (bag != null) onBag(bag);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, the service is not recreated until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Callbacks stop once clients unbind; a client that binds again must call setCallback
        // again.
        mCallback = null;
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending posts are dropped before the link and the files are closed.
        mHandler.removeCallbacksAndMessages(null);
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
        stopRecordWave();
        closeRecordFile();
    }

    public void setBluetoothDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public void setCallback(BluetoothMonitorCallback callback) {
        mCallback = callback;
    }

    public EState getState() {
        return mState;
    }

    /**
     * Audio is prepared before connecting so the first sound frame can be played; the first
     * attempt connects directly, without autoConnect.
     */
    public void start() {
        startRecordWave();
        connect(false);
    }

    public void startRecording() {
        // A pause is resumed; any other state starts a new record.
        if (!(mState instanceof EState.Pause)) {
            mMonitorData = new ExaminationData.Monitor();
            mRecordedTime = 0;
            // openRecordFile deletes the previous record's file, so a new start discards it.
            openRecordFile();
        }
        // Marks the start of the running part; for example 30 s recorded, a pause, then 10 s more
        // gives getRecordDuration 40.0.
        mRecordLastStartTime = SystemClock.elapsedRealtime();
        setState(new EState.Recording(mMonitorData, mState.getConnectionStatus()));
    }

    public void pauseRecording() {
        if (mState instanceof EState.Recording) {
            // Adds the running part to the total, so the duration stops growing during the pause.
            mRecordedTime += SystemClock.elapsedRealtime() - mRecordLastStartTime;
            setState(new EState.Pause(mMonitorData, mState.getConnectionStatus()));
        }
    }

    public void finishRecording() {
        if (mState instanceof EState.Recording || mState instanceof EState.Pause) {
            if (mState instanceof EState.Recording) {
                // Only a running record has time not yet counted; a paused one was counted in
                // pauseRecording.
                mRecordedTime += SystemClock.elapsedRealtime() - mRecordLastStartTime;
            }
            // The wave file is finished before the Saving state hands mRecordFile on.
            closeRecordFile();
            setState(new EState.Complete.Saving(mMonitorData, mState.getConnectionStatus(), new ExaminationData.Record(mRecordFile)));
        }
    }

    public void dismissRecording() {
        if (mState instanceof EState.Recording || mState instanceof EState.Pause) {
            // The file is finished but not deleted; the next openRecordFile deletes it.
            closeRecordFile();
            mMonitorData = new ExaminationData.Monitor();
            mRecordedTime = 0;
            setState(new EState.Empty(mMonitorData, mState.getConnectionStatus()));
        }
    }

    public void examinationSaved(ExaminationMetaInfo model) {
        // Sets Success whatever the current state is, keeping the monitor data and the connection
        // status.
        setState(new EState.Complete.Success(mMonitorData, mState.getConnectionStatus(), model));
    }

    public void examinationDeleted() {
        mMonitorData = new ExaminationData.Monitor();
        mRecordedTime = 0;
        // Starts an empty examination from any state; the wave file stays until the next record
        // replaces it.
        setState(new EState.Empty(mMonitorData, mState.getConnectionStatus()));
    }

    /**
     * The record goes back to pause, so it can be resumed, submitted again or dismissed; its file
     * is reopened where it ended.
     */
    public void setSavingFailed() {
        if (mState instanceof EState.Complete.Saving) {
            // mFileRecord is not null here, since Saving is only entered from a record that
            // openRecordFile started.
            mFileRecord.reopenWaveFile();
            setState(new EState.Pause(mMonitorData, mState.getConnectionStatus()));
        }
    }

    /**
     * Seconds recorded so far, pauses excluded.
     */
    public float getRecordDuration() {
        long duration = mRecordedTime;
        if (mState instanceof EState.Recording) {
            duration += SystemClock.elapsedRealtime() - mRecordLastStartTime;
        }
        // For example 40000 ms counted plus 5000 ms running gives 45.0.
        return duration / 1000f;
    }

    /**
     * The wall-clock time of the last start.
     */
    public long getRecordLastStartTime() {
        // Moves the start from the elapsed-realtime clock to wall-clock time by subtracting the
        // time since it from now; a start 60000 ms ago gives now minus 60000.
        return System.currentTimeMillis() - (SystemClock.elapsedRealtime() - mRecordLastStartTime);
    }

    /**
     * Plays the heart sound of the monitor.
     */
    public synchronized void startRecordWave() {
        // A track is prepared only when none exists, so repeated calls keep one track.
        if (mAudioTrack.mAudioTrack == null) {
            mAudioTrack.prepareAudioTrack();
        }
    }

    /**
     * Synchronized with writeSound, so a track is not released while sound is being written to it.
     */
    public synchronized void stopRecordWave() {
        if (mAudioTrack.mAudioTrack != null) {
            mAudioTrack.releaseAudioTrack();
        }
    }

    private void connect(boolean autoConnect) {
        // Without a device the attempt fails at once and is not retried.
        if (mDevice == null) {
            onConnectionEvent(STATUS_DISCONNECTED, EVENT_CONNECTION_FAILED);
            return;
        }
        onConnectionEvent(STATUS_CONNECTING, EVENT_CONNECTING);
        // With autoConnect true the connection waits for the device to come back in range instead
        // of failing fast.
        mGatt = mDevice.connectGatt(this, autoConnect, mGattCallback);
    }

    private void onConnected() {
        onConnectionEvent(STATUS_CONNECTED, EVENT_CONNECTED);
        if (mWasConnected) {
            if (mState instanceof EState.Recording || mState instanceof EState.Pause) {
                // Notes, in seconds of record time, when the link came back during a record.
                mMonitorData.reconnectPoints.add(getRecordDuration());
            }
            onConnectionEvent(STATUS_CONNECTED, EVENT_RECONNECTED);
        }
        mWasConnected = true;
    }

    /**
     * A lost monitor is waited for until it comes back; a first connection that fails is not
     * retried.
     */
    private void onDisconnected(BluetoothGatt gatt) {
        if (gatt != mGatt) return;
        mGatt = null;
        // Bytes left from the lost link are dropped so they are not joined to the next stream.
        mDataBuffer.clean();
        if (mWasConnected) {
            onConnectionEvent(STATUS_DISCONNECTED, EVENT_CONNECTION_LOST);
            connect(true);
        } else {
            onConnectionEvent(STATUS_DISCONNECTED, EVENT_CONNECTION_FAILED);
        }
    }

    private void onConnectionEvent(int status, int event) {
        // The status is written onto the current state object itself, so no new state is posted;
        // only the event goes to the callback.
        mState.setConnectionStatus(status);
        mHandler.post(() -> {
            if (mCallback != null) mCallback.onConnectionStatusChanged(event);
        });
    }

    private void setState(EState state) {
        // Assigned at once, so getState returns the new state before the callback runs.
        mState = state;
        mHandler.post(() -> {
            if (mCallback != null) mCallback.onStateChanged(state);
        });
    }

    private void readDeviceInformation(BluetoothGatt gatt, UUID uuid) {
        BluetoothGattService service = gatt.getService(DEVICE_INFORMATION_UUID);
        if (service != null && service.getCharacteristic(uuid) != null) {
            gatt.readCharacteristic(service.getCharacteristic(uuid));
        }
    }

    /**
     * Runs on the Bluetooth thread. Samples go on to the main thread, where the state lives.
     */
    private void onBag(BluetoothData bag) {
        // Type 1 is sound and type 2 is data; any other type is dropped.
        if (bag.dataType == 1) {
            byte[] sound = new byte[SOUND_LENGTH];
            System.arraycopy(bag.mValue, SOUND_OFFSET, sound, 0, SOUND_LENGTH);
            writeSound(sound);
        } else if (bag.dataType == 2) {
            // Masked to 0..255 so that values over 127 are not negative; a byte of 0x96 gives 150
            // instead of -106.
            int fhr = bag.mValue[FHR_INDEX] & 0xff;
            byte toco = bag.mValue[TOCO_INDEX];
            byte devicePower = bag.mValue[POWER_INDEX];
            mHandler.post(() -> onMonitorData(fhr, toco, devicePower));
        }
    }

    private void onMonitorData(int fhr, byte toco, byte devicePower) {
        // Every data frame becomes a chart point stamped with the record time, but it is kept in
        // the samples only while recording.
        PSChartData data = new PSChartData(fhr, toco, getRecordDuration(), devicePower);
        if (mState instanceof EState.Recording) {
            mMonitorData.data.add(data);
        }
        if (mCallback != null) mCallback.onMonitorDataReceived(data);
    }

    private synchronized void writeSound(byte[] sound) {
        if (mAudioTrack.mAudioTrack != null) {
            mAudioTrack.writeAudioTrack(sound, 0, sound.length);
        }
        // During a pause the sound is still played but not written.
        if (mFileRecord != null && mState instanceof EState.Recording) {
            mFileRecord.writeWaveData(sound);
        }
    }

    /**
     * The record is kept in the app's cache until the next one replaces it.
     */
    private synchronized void openRecordFile() {
        if (mRecordFile != null) {
            mRecordFile.delete();
        }
        // The file is named by the current time in milliseconds.
        String name = String.valueOf(System.currentTimeMillis());
        mFileRecord = new FileRecord();
        mFileRecord.prepareWaveFile(getCacheDir(), name);
        // Built from the same directory and name given to prepareWaveFile, plus the wave suffix.
        mRecordFile = new File(getCacheDir(), name + FileRecord.mWaveFileSuffix);
    }

    private synchronized void closeRecordFile() {
        // Does nothing before the first record is opened.
        if (mFileRecord != null) {
            mFileRecord.finished();
        }
    }
}
