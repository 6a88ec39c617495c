/*
 * Process-wide singleton that keeps one AudioWife player per Uri, each drawing its default UI into
 * a given view group. init must run first to supply a context, held only softly, and an inflater.
 * Until then, or after release, addAudio does nothing. Pressing play on a registered player, or
 * calling play, pauses every other registered player.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.TreeMap;

import nl.changer.audiowife.AudioWife;

/**
 * Audio players manager.
 * If you want to init player, use {@link #init(Context, LayoutInflater)} method
 * In order to add player, use {@link #addAudio(Uri, ViewGroup)}
 */
public class PSAudioHarem {
    private static PSAudioHarem mHarem;
    /**
     * Keyed by Uri in sorted order; adding the same Uri again replaces its entry.
     */
    private TreeMap<Uri, AudioRecordContainer> mPlaylist = new TreeMap<>();
    private LayoutInflater mInflater;
    /**
     * The context is held softly, so it can be collected; addAudio checks get() for null before
     * use.
     */
    private SoftReference<Context> mSoftContext;

    public static synchronized PSAudioHarem getInstance() {
        if (mHarem == null) {
            mHarem = new PSAudioHarem();
        }
        return mHarem;
    }

    private PSAudioHarem() {
    }

    /**
     * Initializes harem
     *
     * @param context  context
     * @param inflater layout inflater from context
     */
    public void init(Context context, LayoutInflater inflater) {
        mInflater = inflater;
        mSoftContext = new SoftReference<>(context);
    }

    /**
     * Add this audio to harem
     *
     * @param address       path to file
     * @param audioContaner container, which wraps player
     */
    public void addAudio(final Uri address, ViewGroup audioContaner) {
        if (mSoftContext == null || mSoftContext.get() == null || mInflater == null) return;
        AudioWife audioWife = new AudioWife();
        audioWife.init(mSoftContext.get(), address)
                .useDefaultUi(audioContaner, mInflater);
        AudioRecordContainer playerContainer = new AudioRecordContainer(audioContaner, audioWife);
        // A replaced player is paused and released so the old instance does not keep playing or
        // holding resources.
        AudioRecordContainer previous = mPlaylist.put(address, playerContainer);
        if (previous != null) {
            previous.audioWife.pause();
            previous.audioWife.release();
        }
        // Each player's play button pauses all other players, leaving this address untouched.
        audioWife.addOnPlayClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseAll(address);
            }
        });
    }

    public void pause() {
        for (Map.Entry<Uri, AudioRecordContainer> entry : mPlaylist.entrySet()) {
            entry.getValue().audioWife.pause();
        }
    }

    /**
     * For an address that is not registered, every player is paused and nothing is started.
     */
    public void play(Uri address) {
        pauseAll(address);
        AudioRecordContainer container = mPlaylist.get(address);
        AudioWife wife = container != null ? container.audioWife : null;
        if (wife != null) {
            wife.play();
        }
    }

    /**
     * Clears the context, inflater and playlist, so init must be called again before addAudio
     * works.
     */
    public void release() {
        for (Map.Entry<Uri, AudioRecordContainer> entry : mPlaylist.entrySet()) {
            entry.getValue().audioWife.pause();
            entry.getValue().audioWife.release();
        }
        if (mSoftContext != null) mSoftContext.clear();
        mInflater = null;
        mPlaylist.clear();
    }

    /**
     * Matches keys by equals and adds the listener to each matching player.
     */
    public void addOnPlayClickListener(Uri address, View.OnClickListener listener) {
        for (Map.Entry<Uri, AudioRecordContainer> entry : mPlaylist.entrySet()) {
            if (entry.getKey().equals(address)) {
                entry.getValue().audioWife.addOnPlayClickListener(listener);
            }
        }
    }

    /**
     * A null exception address pauses every player.
     */
    private void pauseAll(Uri exceptionAddress) {
        for (Map.Entry<Uri, AudioRecordContainer> entry : mPlaylist.entrySet()) {
            if (!entry.getKey().equals(exceptionAddress)) {
                entry.getValue().audioWife.pause();
            }
        }
    }

    private class AudioRecordContainer {
        final ViewGroup audioContainer;
        final AudioWife audioWife;

        public AudioRecordContainer(ViewGroup audioContainer, AudioWife audioWife) {
            this.audioContainer = audioContainer;
            this.audioWife = audioWife;
        }
    }
}
