/*
 * Records microphone audio as AAC in MPEG-4 files in the external cache dir. Two java.util.Timer
 * tasks poll amplitude and add up elapsed time, reporting both to one listener on timer threads.
 * pause() stops the current MediaRecorder without ending the session. The next start() then writes
 * a new timestamped file while mMergedFileName still names the first one, and stop() appends that
 * segment to the first file with PSMp4Parser. stop(true) ends the session and resets the file
 * names, duration and pause flag. Access to mRecorder by the volume task and by stop is guarded by
 * the instance lock.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.media.MediaRecorder;

import androidx.core.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSMp4Parser;

public class PSAudioRecorder {
    private final int CHECK_VOLUME_INTERVAL = 100;
    private final int TIMER_INTERVAL = 100;
    /**
     * Divisor for getMaxAmplitude; for example 5000 becomes 0.5, and anything above 10000 is
     * clamped to 1.0.
     */
    private final int MAX_VOLUME = 10000;

    private final String AUDIO_NAME_PREFIX = "Audio_";
    private final String AUDIO_FILE_SUFFIX = ".mp4";

    private MediaRecorder mRecorder;
    private boolean mIsRecording;
    private boolean mIsPaused;
    private String mFileName;
    private String mMergedFileName;

    private int mRecordDuration;
    private Context mContext;

    private Timer mDurationTimer;
    private TimerTask mDurationTask;

    private Timer mVolumeHandler;
    private TimerTask mVolumeTask;

    private RecordListener mListener;

    public interface RecordListener {
        void volumeUpdated(float audioAmplitude);
        void durationUpdated(int milliseconds);
    }

    public PSAudioRecorder() {
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public void start(Context context) {
        mIsRecording = true;
        mContext = context;
        // New TimerTasks are needed on every start because a cancelled TimerTask cannot be
        // scheduled again.
        initTasks();

        try {
            // The millisecond timestamp gives each segment its own path, which stop() relies on
            // when it compares the path with mMergedFileName.
            mFileName = mContext.getExternalCacheDir().getAbsolutePath() + "/" +
                    AUDIO_NAME_PREFIX + System.currentTimeMillis() + AUDIO_FILE_SUFFIX;
            // Only a fresh session makes its file the merge target; a start after pause() keeps
            // the first file as the target.
            if(!mIsPaused) {
                mMergedFileName = mFileName;
            }
            mIsPaused = false;

            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setOutputFile(mFileName);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            mRecorder.prepare();
            mRecorder.start();
            mVolumeHandler = new Timer();
            // Zero delay, so the first volume sample and duration tick come at once.
            mVolumeHandler.scheduleAtFixedRate(mVolumeTask, 0, CHECK_VOLUME_INTERVAL);
            mDurationTimer = new Timer();
            mDurationTimer.scheduleAtFixedRate(mDurationTask, 0, TIMER_INTERVAL);
        }
        catch(IOException e) {
            // Only IOException is handled. mFileName keeps the new path, and the cleared recording
            // flag makes the dialog's record button do nothing.
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
            mIsRecording = false;
        }
    }

    private void initTasks() {
        mVolumeTask = new TimerTask() {
            @Override
            public void run() {
                if (mListener != null) {
                    float value;
                    // The lock stops stop() from releasing the recorder between the null check and
                    // getMaxAmplitude.
                    synchronized (PSAudioRecorder.this) {
                        if (mRecorder == null) {
                            return;
                        }
                        value = mRecorder.getMaxAmplitude() / (float) MAX_VOLUME;
                    }
                    value = value > 1.0f ? 1.0f : value;

                    mListener.volumeUpdated(value);
                }
            };
        };

        mDurationTask = new TimerTask() {
            @Override
            public void run() {
                // Counts 100 ms per tick rather than measured time. The count carries across
                // pauses because only a final stop resets it.
                mRecordDuration += TIMER_INTERVAL;
                if (mListener != null) {
                    mListener.durationUpdated(mRecordDuration);
                }
            }
        };
    }

    public int getDuration() {
        return mRecordDuration;
    }

    /**
     * stop(false) keeps the file names, so the next start() continues the same session.
     */
    public void pause() {
        if (mRecorder == null) {
            return;
        }

        stop(false);
        mIsPaused = true;
    }

    public Pair<File, String> stop() {
        // Read before stop(true) resets the duration; whole seconds, for example 2500 ms becomes
        // "2".
        String duration = String.valueOf(getDuration() / 1000);
        return  new Pair<File, String>(stop(true), duration);
    }

    public File stop(boolean isFinal) {
        // Timers are cancelled first so no task fires into a recorder that is being released.
        if (mVolumeHandler != null) {
            mVolumeHandler.cancel();
        }

        if (mDurationTimer != null) {
            mDurationTimer.cancel();
        }

        if (mDurationTask != null) {
            mDurationTask.cancel();
        }

        if (mVolumeTask != null) {
            mVolumeTask.cancel();
        }

        synchronized (this) {
            // Skipped when start failed or the recorder is already stopped. An exception from
            // MediaRecorder.stop is caught, so release still runs.
            if (mRecorder != null && mIsRecording) {
                try {
                    mRecorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mRecorder.release();
                mRecorder = null;
            }
        }

        // Null after a final stop or before any start, so repeated stops return null.
        if(mFileName == null) {
            return null;
        }
        mRecorder = null;

        File retVal = new File(mFileName);
        // After a pause the new segment is appended to the first recorded file
        if(mMergedFileName != null && !mMergedFileName.isEmpty() && !mMergedFileName.equals(mFileName) &&
                (!isFinal || mIsRecording)) {
            // Example: segment A is paused (no append, because both names are equal), then segment
            // B is recorded; a final stop while recording appends B to A and returns A.
            PSMp4Parser.append(mMergedFileName, mFileName);
            retVal = new File(mMergedFileName);
            mFileName = mMergedFileName;
        }

        // The session ends here; the next start() begins a new merge target at 0 ms.
        if(isFinal) {
            mRecordDuration = 0;
            mFileName = null;
            mMergedFileName = null;
            mIsPaused = false;
        }
        mIsRecording = false;

        return retVal;
    }

    public void setRecordListener(RecordListener listener) {
        mListener = listener;
    }
}
