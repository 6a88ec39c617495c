/*
 * Wraps one long status code, assigned through the constructor.
 */
package ru.zalmevia.mobile.webrtc.models.Pubnub;

public class PubnubStatus {
    public long status;

    public PubnubStatus(long _status){
        status = _status;
    }
}
