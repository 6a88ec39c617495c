/*
 * Plays one local audio file at a time in a sliding panel that has a play/pause button, a seek
 * bar, a duration label and a name label. loadAudio resets the single MediaPlayer and prepares it
 * asynchronously. When preparation finishes, the panel slides in, the duration is shown, playback
 * starts and the listener's OnStart fires. On completion the player rewinds and schedules a hide.
 * While playing, a self-reposting runnable copies the player position into the seek bar. Seek bar
 * units (0..SEEKBAR_MAX_INITIAL) and milliseconds are converted through mDuration. The listener's
 * OnComplete fires for the previous name when a new file is loaded or an animated hide ends.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.animation.Animator;
import android.content.Context;
import android.graphics.PorterDuff;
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

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;

/**
 * {@link ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSAudioBar PSAudioBar} is a panel to play small audio
 * files.
 * <p>
 * Panel also allows to seek to the specific point and has listeners to listen to playback state
 * changes such as playback started and playback completed
 * </p>
 */
public class PSAudioBar extends FrameLayout {
    /**
     * Delay between seekbar updates while media is playing
     */
    private static final int PLAYBACK_UPDATE_DELAY = 25;

    /**
     * Seek bar resolution: progress is a fraction of this value rather than a time, so every track
     * is mapped onto 0..10000 whatever its length.
     */
    private static final int SEEKBAR_MAX_INITIAL = 10000;
    /**
     * Milliseconds between playback completion and the panel sliding away; a play tap or a new
     * load cancels the pending hide.
     */
    private static final int HIDE_DELAY = 1000;
    private static final int ANIMATION_DURATION = 200;

    private ImageView mPlayButton;
    private SeekBar mPlaybackSb;
    private TextView mTimerTv;
    private TextView mFileNameTv;

    private PlaybackListener mPlaybackListener;
    private MediaPlayer mAudioPlayer;

    /**
     * Container with all controls
     **/
    private View mBarContainer;
    /**
     * Close button
     **/
    private View mCloseView;
    /**
     * Y-axis offset which represents that view is not visible
     **/
    private float mTranslationY;
    /**
     * Runnable to update playback progress each N milliseconds, see {@link #PLAYBACK_UPDATE_DELAY}.
     **/
    private Runnable mPlaybackRunnable;
    /**
     * hides panel
     */
    private Runnable mHideRunnable;
    /**
     * true, if panel is shown, false otherwise
     */
    private boolean mIsVisible;

    /**
     * Track length in milliseconds, truncated to whole seconds by setDuration; it is the divisor
     * for both seek conversions and stays 0 until the first preparation.
     */
    private int mDuration;
    /**
     * False from the start of loadAudio until onPrepared; startPlayback returns early while it is
     * false, so play taps during preparation do not start the player.
     */
    private boolean mPrepared;

    /**
     * Listener for an action with current audio. Contains methods:
     * {@link #OnStart(String)} and  {@link #OnComplete(String)}, which will be invoked on action's start and on its complete
     * correspondingly
     *
     */
    public interface PlaybackListener {

        void OnStart(String name);

        void OnComplete(String name);

    }

    public PSAudioBar(Context context) {
        this(context, null);
    }

    public PSAudioBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PSAudioBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * A null file is ignored. The order matters: callComplete reports and clears the old name
     * before the new one is set. The pending hide is cancelled so the panel does not slide out
     * under the new track, and playback is paused before the player is reset.
     */
    public void loadAudio(final File file, String name) {
        if (file != null) {
            callComplete();
            setName(name);
            removeCallbacks(mHideRunnable);
            pause();
            mPrepared = false;
            try {
                final Uri uri = Uri.fromFile(file);
                // reset returns the player to the idle state, which setDataSource requires even
                // after a previous track played.
                mAudioPlayer.reset();
                mAudioPlayer.setDataSource(getContext(), uri);
                mAudioPlayer.prepareAsync();
                mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        setVisible(true, true);
                        // getDuration is in milliseconds and is cut to whole seconds, e.g. 125400
                        // ms becomes 125, giving mDuration 125000.
                        setDuration(mAudioPlayer.getDuration() / 1000);
                        mPrepared = true;
                        startPlayback();
                        if (mPlaybackListener != null) {
                            mPlaybackListener.OnStart(name);
                        }
                        mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // Rewinds so the next play starts from the beginning.
                                // togglePlayButton then sees isPlaying false and shows the play
                                // icon, and progress updates stop before the delayed hide is
                                // posted.
                                seekTo(0);
                                setSeekbarProgress(0);
                                togglePlayButton();
                                removeCallbacks(mPlaybackRunnable);
                                postDelayed(mHideRunnable, HIDE_DELAY);
                            }
                        });
                    }
                });
            } catch (IOException e) {
                // On failure the panel is hidden without animation, so this path does not trigger
                // callComplete through setVisible.
                PSDialogUtils.doShowErrorFromResult(getContext(), getContext().getString(R.string.error_no_permission_file_write));
                e.printStackTrace();
                setVisible(false, false);
            }
        }
    }

    public void setPlaybackListener(PlaybackListener playbackListener) {
        this.mPlaybackListener = playbackListener;
    }

    /**
     * Stops playing and hides {@link ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSAudioBar bar}
     */
    public void stop() {
        pause();
        setVisible(false, true);
    }

    /**
     * Releases the player; init is the only place a MediaPlayer is created, so this is for when
     * the bar is finished with.
     */
    public void stopAndRelease() {
        pause();
        mAudioPlayer.release();
    }

    /**
     * Stops playing and <b>DO NOT</b> hides {@link ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSAudioBar bar}
     */
    public void pause() {
        pausePlayback();
    }

    /**
     * Inflates the layout, wires the listeners and creates the player; runs once from the
     * constructor chain.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_player, this, true);

        mPlaybackSb = (SeekBar) findViewById(R.id.sbMedia);
        mBarContainer = findViewById(R.id.view_main_container);
        mCloseView = findViewById(R.id.ibClose);
        mPlayButton = (ImageView) findViewById(R.id.ibPlay);
        mCloseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
                setVisible(false, true);
            }
        });
        mTimerTv = (TextView) findViewById(R.id.tvTimer);
        mFileNameTv = (TextView) findViewById(R.id.tvFileName);

        mPlaybackSb.getProgressDrawable()
                .setColorFilter(ContextCompat.getColor(getContext(), R.color.colorBlue), PorterDuff.Mode.SRC_IN);
        mPlaybackSb.getThumb()
                .setColorFilter(ContextCompat.getColor(getContext(), R.color.colorBlue), PorterDuff.Mode.SRC_IN);

        mPlaybackSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                // Only user drags seek the player; setProgress calls from the playback runnable
                // arrive with byUser false, so they do not cause a seek on every update.
                if (byUser) {
                    seekTo(progress);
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

        // The container's translation from the layout is taken as the hidden offset; setVisible
        // slides between 0 and this value.
        mTranslationY = mBarContainer.getTranslationY();

        mAudioPlayer = new MediaPlayer();
        mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAudioPlayer.isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                    removeCallbacks(mHideRunnable);
                }
            }
        });
        // Reposts itself every PLAYBACK_UPDATE_DELAY ms until removed by pausePlayback or the
        // completion handler.
        mPlaybackRunnable = new Runnable() {
            @Override
            public void run() {
                setSeekbarProgress(mAudioPlayer.getCurrentPosition());
                PSAudioBar.this.postDelayed(this, PLAYBACK_UPDATE_DELAY);
            }
        };
        mHideRunnable = new Runnable() {
            @Override
            public void run() {
                setVisible(false, true);
            }
        };
    }

    /**
     * Reports only a non-empty name and then clears it. Because of this, loadAudio followed later
     * by the end of a hide animation reports each track once, not twice.
     */
    private void callComplete() {
        if (mPlaybackListener != null && !mFileNameTv.getText().toString().isEmpty()) {
            mPlaybackListener.OnComplete(mFileNameTv.getText().toString());
        }
        setName("");
    }

    private void startPlayback() {
        if (!mPrepared) {
            return;
        }
        mAudioPlayer.start();
        togglePlayButton();
        post(mPlaybackRunnable);
    }

    /**
     * Toggles the icon and stops updates even when the player was not playing, so the button state
     * always follows isPlaying.
     */
    private void pausePlayback() {
        if (mAudioPlayer.isPlaying()) {
            mAudioPlayer.pause();
        }
        togglePlayButton();
        removeCallbacks(mPlaybackRunnable);
    }

    private void seekTo(int progress) {
        // Seek bar units to milliseconds: progress 5000 of max 10000 with mDuration 125000 gives
        // 62500 ms.
        int duration = (int) (((float) progress / (float) mPlaybackSb.getMax()) * mDuration);
        mAudioPlayer.seekTo(duration);
    }

    private void setSeekbarProgress(int playerProgress) {
        // Milliseconds to seek bar units: 62500 ms of 125000 with max 10000 gives progress 5000.
        mPlaybackSb.setProgress((int) (((float) playerProgress / (float) mDuration) * mPlaybackSb.getMax()));
    }

    private void setName(String name) {
        mFileNameTv.setText(name);
    }

    private void togglePlayButton() {
        if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
            mPlayButton.setImageResource(R.drawable.ic_pause_player);
        } else {
            mPlayButton.setImageResource(R.drawable.ic_play_player);
        }
    }

    private void setDuration(int duration) {
        // Hours are dropped from the label: 3725 s gives minutes 2 and seconds 5.
        int minutes = (duration % 3600) / 60;
        int seconds = duration % 60;
        String timerString = String.format(getContext()
                .getString(R.string.audio_timer), minutes, seconds);
        mDuration = duration * 1000;
        mTimerTv.setText(timerString);
    }

    /**
     * Shows or hides {@link ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSAudioBar bar} by sliding its container
     * to its visible position or back to its initial offset
     *
     * @param visible   if true, showing, else hiding
     * @param animation if true, with animation, else immediate
     */
    private void setVisible(final boolean visible, boolean animation) {
        // Repeated requests for the current state are ignored, so a second hide does not run
        // another animation or callComplete.
        if (visible == mIsVisible) {
            return;
        }
        mIsVisible = visible;

        float translationY = visible ? 0f : mTranslationY;

        if (animation) {
            mBarContainer.animate()
                    .setDuration(ANIMATION_DURATION)
                    .translationY(translationY)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The close button is disabled during the slide and re-enabled when
                            // the animation ends.
                            mCloseView.setClickable(false);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mCloseView.setClickable(true);
                            // Only an animated hide reports completion; the non-animated branch
                            // below never calls callComplete.
                            if (!visible) {
                                callComplete();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .start();
        } else {
            mBarContainer.setTranslationY(translationY);
        }
    }
}
