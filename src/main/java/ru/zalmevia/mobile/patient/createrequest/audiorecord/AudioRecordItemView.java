/*
 * Plays one audio file inside a list item, with a play/pause button, a seek bar, elapsed and total
 * time labels, and a remove action. loadAudio resets the single MediaPlayer and prepares it
 * asynchronously. Until the prepared callback sets mPrepared and mDuration, play taps are ignored.
 * While audio plays, a runnable posted on the view reschedules itself every 25 ms to move the seek
 * bar and the time label; pausing or completion removes it. stopAndRelease has to be the last
 * call, because it releases the player.
 */
package ru.zalmevia.mobile.patient.createrequest.audiorecord;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;

public class AudioRecordItemView extends FrameLayout {

    interface OnDeleteListener {
        void onDelete();
    }

    /**
     * The seek bar runs from 0 to 10000 and maps proportionally onto the duration; progress 5000
     * on a 60 s clip seeks to 30000 ms.
     */
    private static final int SEEKBAR_MAX_INITIAL = 10000;
    /**
     * Milliseconds between UI refreshes while audio plays.
     */
    private static final int PLAYBACK_UPDATE_DELAY = 25;

    private ImageView mPlayButton;
    private View   mRemove;
    private TextView mDurationTv;
    private TextView mTimeTv;
    private SeekBar  mPlaybackSb;

    /**
     * Milliseconds, cut down to whole seconds by setDuration; it stays zero until the first
     * prepare.
     */
    private int mDuration;
    private boolean mPrepared;

    private MediaPlayer mAudioPlayer;
    private Runnable    mPlaybackRunnable;

    private OnDeleteListener mOnDeleteListener;

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.audio_record_item_view, this, true);
        mPlaybackSb = findViewById(R.id.progress);
        mRemove = findViewById(R.id.remove);
        mPlayButton = findViewById(R.id.playPauseBtn);
        mRemove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback and updates stop before the owner is told to delete this item.
                pausePlayback();
                if (mOnDeleteListener != null) {
                    mOnDeleteListener.onDelete();
                }
            }
        });
        mDurationTv = findViewById(R.id.duration);
        mTimeTv = findViewById(R.id.time);
        mPlaybackSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags seek; the runnable's own setProgress calls would otherwise feed
                // back into seekTo.
                if (b) {
                    seekTo(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mPlaybackSb.setMax(SEEKBAR_MAX_INITIAL);
        mAudioPlayer = new MediaPlayer();
        mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAudioPlayer.isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
            }
        });

        // Each run reads the position, updates the bar and the label, and posts itself again; only
        // removeCallbacks ends the loop.
        mPlaybackRunnable = new Runnable() {
            @Override
            public void run() {
                setSeekbarProgress(mAudioPlayer.getCurrentPosition());
                setTime(mAudioPlayer.getCurrentPosition() / 1000);
                postDelayed(this, PLAYBACK_UPDATE_DELAY);
            }
        };
    }

    public AudioRecordItemView(Context context) {
        this(context, null);
    }

    public AudioRecordItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioRecordItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void loadAudio(@Nullable File audioFile) {
        // A null file is ignored and leaves the current source loaded.
        if (audioFile != null) {
            pausePlayback();
            mPrepared = false;
            try {
                Uri audio = Uri.fromFile(audioFile);
                // reset returns the player to idle, so a new data source is accepted after an
                // earlier file.
                mAudioPlayer.reset();
                mAudioPlayer.setDataSource(getContext(), audio);
                mAudioPlayer.prepareAsync();
                mAudioPlayer.setOnPreparedListener(mp -> {
                    // 61500 ms becomes 61 s, which is shown as 1 minute 1 second and stored as
                    // mDuration 61000.
                    setDuration(mAudioPlayer.getDuration() / 1000);
                    mPrepared = true;
                    mAudioPlayer.setOnCompletionListener(mp1 -> {
                        // On completion the view rewinds to 0, resets the bar, updates the button
                        // state, stops the updater and clears the elapsed label.
                        seekTo(0);
                        setSeekbarProgress(0);
                        togglePlayButton();
                        removeCallbacks(mPlaybackRunnable);
                        mTimeTv.setText("");
                    });
                });
            } catch (IOException e) {
                // When setDataSource fails, an error dialog is shown and mPrepared stays false, so
                // play taps do nothing.
                PSDialogUtils.doShowErrorFromResult(getContext(), getContext().getString(R.string.error_no_permission_file_write));
                e.printStackTrace();
            }
        }
    }

    public void stopAndRelease() {
        pausePlayback();
        mAudioPlayer.release();
    }

    private void startPlayback() {
        // Taps that arrive before asynchronous preparation finishes are dropped.
        if (!mPrepared) {
            return;
        }
        mAudioPlayer.start();
        togglePlayButton();
        post(mPlaybackRunnable);
    }

    private void pausePlayback() {
        // pause is guarded, while the button update and callback removal run either way, so
        // loadAudio and remove can call this in any state.
        if (mAudioPlayer.isPlaying()) {
            mAudioPlayer.pause();
        }
        togglePlayButton();
        removeCallbacks(mPlaybackRunnable);
    }

    private void seekTo(int currentProgress) {
        // Progress 2500 of 10000 with mDuration 40000 gives 10000 ms, and the label shows 0
        // minutes 10 seconds.
        int seekToMs = (int) ((float) currentProgress / mPlaybackSb.getMax() * mDuration);
        mAudioPlayer.seekTo(seekToMs);
        setTime(seekToMs / 1000);
    }

    private void setSeekbarProgress(int milliseconds) {
        // The inverse mapping: 10000 ms of 40000 gives progress 2500.
        mPlaybackSb.setProgress((int) (milliseconds / (float) mDuration * mPlaybackSb.getMax()));
    }

    private void togglePlayButton() {
        // The button is selected only while the player reports playing.
        if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
            mPlayButton.setSelected(true);
        } else {
            mPlayButton.setSelected(false);
        }
    }

    private void setDuration(int seconds) {
        // Hours are dropped from the display: 3725 s shows as 2 minutes 5 seconds.
        int minutes = seconds % 3600 / 60;
        int secondsPart = seconds % 60;
        String time = String.format(getContext().getString(R.string.audio_timer), minutes, secondsPart);
        mDuration = seconds * 1000;
        mDurationTv.setText(time);
    }

    private void setTime(int seconds) {
        int minutes = seconds % 3600 / 60;
        // Elapsed time uses the same split as the duration, so positions past an hour wrap as
        // well.
        seconds %= 60;
        String time = String.format(getContext().getString(R.string.audio_timer), minutes, seconds);
        mTimeTv.setText(time);
    }

    public void setOnDeleteListener(@Nullable OnDeleteListener onDeleteListener) {
        mOnDeleteListener = onDeleteListener;
    }
}
