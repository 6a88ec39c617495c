package ru.zalmevia.mobile.webrtc.events.Pubnub;

import ru.zalmevia.mobile.webrtc.models.ResponseModelBase;

/**
 * OnSuccess receives the source of the result and the model built from it.
 */
public abstract class PubnubOnEntityComplete<T extends ResponseModelBase> extends PubnubBaseEvent {

    public void OnSuccess(Object source, T model) {

    }
}
