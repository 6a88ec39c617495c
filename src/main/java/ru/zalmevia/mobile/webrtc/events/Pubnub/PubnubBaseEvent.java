package ru.zalmevia.mobile.webrtc.events.Pubnub;

import android.content.Context;

import com.pubnub.api.models.consumer.PNErrorData;
import com.pubnub.api.models.consumer.PNStatus;

/**
 * Callbacks of one PubNub request. All of them do nothing by default.
 */
public abstract class PubnubBaseEvent {
    public void OnStart(Context context) {

    }

    public void OnComplete(Context context) {

    }

    public void OnFail(PNStatus pnStatus, PNErrorData errorData) {

    }
}
