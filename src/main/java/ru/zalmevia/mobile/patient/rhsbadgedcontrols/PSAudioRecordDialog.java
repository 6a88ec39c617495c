/*
 * Shows a recording dialog that drives a PSAudioRecorder and reports the outcome to an
 * AudioRecorderEvent. show() pauses PSAudioHarem, starts the recorder and starts a one-second
 * counter on the main looper. The recorder's volume callbacks arrive on a timer thread and are
 * turned into circle-scale animations on the UI thread. Every dismissal runs release(), which
 * stops the recorder, animation and counter and reports cancel if a listener is still set. Both
 * buttons therefore clear the listener before closing, so that an outcome is never reported twice.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import okhttp3.OkHttpClient;

import ru.zalmevia.mobile.patient.R;

public class PSAudioRecordDialog {
    /**
     * Circle scale at zero volume; animateCircle maps volume 0..1 onto the range from this value
     * to 1.0.
     */
    private final float INITIAL_CIRCLE_SCALE = 0.7f;
    /**
     * Length in ms of each scale animation, equal to the recorder's 100 ms volume polling, so one
     * animation ends about when the next sample arrives.
     */
    private final int DIALOG_UPDATE_INTERVAL = 100;

    private ImageView mAnimationCircle;
    private ImageView mRecordButton;
    private Button mCloseDialogButton;
    private TextView mAudioRecordDuration;

    /**
     * Whole seconds counted by the timer task since show(); the record button needs at least 1.
     */
    private int mAudioDuration;

    private Handler mTimer;
    private Runnable mTimerTask;

    /**
     * Only passed through to onRecordedDone.
     */
    private OkHttpClient mOkHttpClient;

    public interface AudioRecorderEvent {
        void onRecordedDone(OkHttpClient client, File inputFile);
        void onRecordCancel();
    }

    /**
     * The context must be an Activity because animateCircle casts it. mContext is assigned before
     * init() because init() builds the dialog from it.
     */
    public PSAudioRecordDialog(Context context, OkHttpClient client) {
        mContext = context;
        mOkHttpClient = client;
        init();
    }
    private Context mContext;
    private Dialog mDialog;
    private PSAudioRecorder mAudioRecorder;
    private AudioRecorderEvent mRecordEventListener;

    /**
     * The counter and label are reset so a reused dialog starts at zero. The listener is stored
     * before recording starts so a later dismissal can report to it.
     */
    public void show(String filePath, AudioRecorderEvent eventListener) throws IOException {
        if (mDialog != null) {
            PSAudioHarem.getInstance().pause();
            mDialog.show();
            mRecordEventListener = eventListener;
            mAudioDuration = 0;
            mAudioRecordDuration.setText("");
            // If the recorder fails to prepare, it only clears its recording flag, so the counter
            // still runs but the record button does nothing.
            mAudioRecorder.start(mContext);
            startCountingAudioDuration();
        }
    }

    public void close() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Runs on every dismissal, including back press and outside taps, because the dialog is
     * cancelable. After a successful recording, the recorder has no file name left and the
     * listener is null, so only cleanup happens.
     */
    private void release() {
        // The no-arg stop also calls stop(true), so any unfinished session is finalized here.
        mAudioRecorder.stop();
        mAnimationCircle.clearAnimation();
        stopCountingDuration();
        if (mRecordEventListener != null) {
            mRecordEventListener.onRecordCancel();
        }
    }

    private void init() {
        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A back press or outside tap ends in release() through the dismiss listener and is
        // reported as a cancel.
        mDialog.setCancelable(true);
        mDialog.setContentView(R.layout.dialog_audio_record);

        mAudioRecorder = new PSAudioRecorder();
        // Elapsed time from the recorder is ignored; the dialog keeps its own seconds counter.
        mAudioRecorder.setRecordListener(new PSAudioRecorder.RecordListener() {
            @Override
            public void durationUpdated(int milliseconds) {
            }

            @Override
            public void volumeUpdated(final float volume) {
                // Called on the recorder's Timer thread, which is why animateCircle posts to the
                // UI thread.
                animateCircle(volume, DIALOG_UPDATE_INTERVAL);
            }
        });

        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                release();
            }
        });

        mAnimationCircle = mDialog.findViewById(R.id.audio_record_button_animation_circle);
        mAnimationCircle.setScaleX(INITIAL_CIRCLE_SCALE);
        mAnimationCircle.setScaleY(INITIAL_CIRCLE_SCALE);

        mAudioRecordDuration = mDialog.findViewById(R.id.audio_record_dialog_timer);
        mRecordButton = mDialog.findViewById(R.id.record_image_view);
        mCloseDialogButton = mDialog.findViewById(R.id.cancel_audio_record_button);

        setListeners();
    }

    // Scales the circle between the initial scale (silence) and 1.0 (max volume)
    private void animateCircle(final float volume, final int duration) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: volume 0.5 gives 0.5 * 0.3 + 0.7 = 0.85; volume 1.0 gives 1.0, and the
                // recorder clamps volume to at most 1.
                Interpolator interpolator = new AccelerateDecelerateInterpolator();

                    // Both axes are animated to the same target so the circle stays round; each
                    // new animator starts from the current scale.
                    ObjectAnimator animationX = ObjectAnimator
                            .ofFloat(mAnimationCircle, "scaleX", (volume * (1.0f - INITIAL_CIRCLE_SCALE)) + INITIAL_CIRCLE_SCALE)
                            .setDuration(duration);
                    animationX.setInterpolator(interpolator);
                    animationX.start();

                    ObjectAnimator animationY = ObjectAnimator
                            .ofFloat(mAnimationCircle, "scaleY", (volume * (1.0f - INITIAL_CIRCLE_SCALE)) + INITIAL_CIRCLE_SCALE)
                            .setDuration(duration);
                    animationY.setInterpolator(interpolator);
                    animationY.start();
            }
        });
    }

    private void setListeners() {
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap before the first one-second tick is ignored; for example, at 0.8 s
                // mAudioDuration is still 0.
                if (mAudioRecorder.isRecording() && mAudioDuration >= 1) {
                    // stop(true) finalizes the session, appending a later segment to the first
                    // file when there is one, and may return null if no file name is set.
                    File inputFile = mAudioRecorder.stop(true);
                    if (mRecordEventListener != null) {
                        mRecordEventListener.onRecordedDone(mOkHttpClient, inputFile);
                    }
                    // Cleared before close() so the release() triggered by dismissal does not also
                    // report a cancel.
                    mRecordEventListener = null;
                    close();
                }
            }
        });

        mCloseDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel is reported here; the listener is cleared so release() does not report it again.
                if (mRecordEventListener != null) {
                    mRecordEventListener.onRecordCancel();
                    mRecordEventListener = null;
                }
                close();
            }
        });
    }

    /**
     * The first tick comes one second after show(), so the label stays empty until then.
     */
    private void startCountingAudioDuration() {
        mTimer = new Handler(Looper.getMainLooper());
        mTimerTask = new Runnable() {
            @Override
            public void run() {
                mAudioDuration++;
                mAudioRecordDuration.setText(getDuration(mAudioDuration));

                // Reschedules itself, so ticks continue until stopCountingDuration removes the
                // task.
                mTimer.postDelayed(this, 1000);
            }

            private String getDuration(int duration) {
                // Example: 75 s gives minutes 1 and seconds 15, formatted as "01:15". The "00"
                // pattern only pads, so 6000 s shows "100:00".
                double minutes = Math.floor(duration / 60.0);
                double seconds = (double)duration - 60 * minutes;

                DecimalFormat format = new DecimalFormat("00");

                String result = format.format(minutes);
                result += ":" + format.format(seconds);

                return result;
            }
        };

        // A new Handler and task are made on each show(); the previous ones were removed and
        // nulled on dismissal.
        mTimer.postDelayed(mTimerTask, 1000);
    }

    private void stopCountingDuration() {
        // The timer may not exist if recording failed to start, since release() calls this on every dismiss.
        if (mTimer != null) {
            mTimer.removeCallbacks(mTimerTask);
        }
        // Nulled so the next show() builds fresh ones and a repeated release() skips removal.
        mTimerTask = null;
        mTimer = null;
    }
}
