/*
 * Implements the four SdpObserver callbacks, each writing one debug line under the caller's tag,
 * so subclasses override the success or failure cases they handle and keep logging for the rest.
 */
package ru.zalmevia.mobile.webrtc.observers;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Logs every SDP callback under the tag given to the constructor. Override the callbacks you need.
 */
public class CustomSdpObserver implements SdpObserver {

    private String logTag;

    public CustomSdpObserver(String logTag) {
        this.logTag = logTag;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Log.d(logTag, "onCreateSuccess() called with: sessionDescription = [" + sessionDescription + "]");
    }

    @Override
    public void onSetSuccess() {
        Log.d(logTag, "onSetSuccess() called");
    }

    @Override
    public void onCreateFailure(String s) {
        // A failure is only logged here, at debug level, so a caller that must react to it needs
        // an override.
        Log.d(logTag, "onCreateFailure() called with: s = [" + s + "]");
    }

    @Override
    public void onSetFailure(String s) {
        Log.d(logTag, "onSetFailure() called with: s = [" + s + "]");
    }
}
