// Stand-in for AudioWife: plays one audio address with android.media.MediaPlayer and can add a control row (play, pause, seek bar, "position / duration" time text) to a container.
package nl.changer.audiowife;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import ru.zalmevia.mobile.patient.R;

public class AudioWife {

    private static final int PROGRESS_UPDATE_MS = 500;

    private final ArrayList<View.OnClickListener> mPlayClickListeners = new ArrayList<>();
    private final Handler mProgressHandler = new Handler(Looper.getMainLooper());
    private final Runnable mProgressUpdate = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            mProgressHandler.postDelayed(this, PROGRESS_UPDATE_MS);
        }
    };

    private MediaPlayer mMediaPlayer;
    private View mPlayButton;
    private View mPauseButton;
    private SeekBar mSeekBar;
    private TextView mPlaybackTime;

    /**
     * Prepares a player for the address. When playback ends, the player goes back to the start.
     */
    public AudioWife init(Context context, Uri uri) {
        mMediaPlayer = MediaPlayer.create(context, uri);
        mMediaPlayer.setOnCompletionListener(mediaPlayer -> {
            mProgressHandler.removeCallbacks(mProgressUpdate);
            mediaPlayer.seekTo(0);
            showPlayButton(true);
            updateProgress();
        });
        return this;
    }

    /**
     * Adds a play button, a pause button, a seek bar and the time text (id playback_time) to the
     * container.
     */
    public AudioWife useDefaultUi(ViewGroup playerContainer, LayoutInflater inflater) {
        Context context = inflater.getContext();

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);

        ImageButton playButton = new ImageButton(context);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setOnClickListener(v -> {
            play();
            for (View.OnClickListener listener : new ArrayList<>(mPlayClickListeners)) {
                listener.onClick(v);
            }
        });
        row.addView(playButton);

        ImageButton pauseButton = new ImageButton(context);
        pauseButton.setImageResource(android.R.drawable.ic_media_pause);
        pauseButton.setOnClickListener(v -> pause());
        row.addView(pauseButton);

        SeekBar seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    mMediaPlayer.seekTo(progress);
                    updateProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        row.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView playbackTime = new TextView(context);
        playbackTime.setId(R.id.playback_time);
        row.addView(playbackTime);

        playerContainer.addView(row);

        mPlayButton = playButton;
        mPauseButton = pauseButton;
        mSeekBar = seekBar;
        mPlaybackTime = playbackTime;
        showPlayButton(true);
        updateProgress();
        return this;
    }

    /**
     * The listener is called after playback starts from the play button.
     */
    public AudioWife addOnPlayClickListener(View.OnClickListener listener) {
        mPlayClickListeners.add(listener);
        return this;
    }

    public void play() {
        mMediaPlayer.start();
        showPlayButton(false);
        mProgressHandler.removeCallbacks(mProgressUpdate);
        mProgressHandler.post(mProgressUpdate);
    }

    /**
     * Does nothing when the player is not playing or was released.
     */
    public void pause() {
        if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
            return;
        }
        mMediaPlayer.pause();
        mProgressHandler.removeCallbacks(mProgressUpdate);
        showPlayButton(true);
    }

    public void release() {
        mProgressHandler.removeCallbacks(mProgressUpdate);
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    private void showPlayButton(boolean show) {
        if (mPlayButton != null) {
            mPlayButton.setVisibility(show ? View.VISIBLE : View.GONE);
            mPauseButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void updateProgress() {
        if (mSeekBar == null || mMediaPlayer == null) {
            return;
        }
        int position = mMediaPlayer.getCurrentPosition();
        int duration = mMediaPlayer.getDuration();
        mSeekBar.setMax(duration);
        mSeekBar.setProgress(position);
        mPlaybackTime.setText(formatTime(position) + " / " + formatTime(duration));
    }

    private static String formatTime(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
