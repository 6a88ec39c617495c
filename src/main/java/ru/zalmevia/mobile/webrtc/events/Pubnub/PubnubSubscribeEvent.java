/*
 * Hooks for subscribing, unsubscribing and two kinds of incoming message; it does not extend
 * PubnubBaseEvent, so it lacks start, completion and failure hooks.
 */
package ru.zalmevia.mobile.webrtc.events.Pubnub;

import ru.zalmevia.mobile.webrtc.models.Pubnub.PSPubnubMessage;
import ru.zalmevia.mobile.webrtc.models.Pubnub.PubnubSideMessage;

/**
 * Subscription events. All hooks do nothing by default.
 */
public abstract class PubnubSubscribeEvent {
    public void onSubscribe() {

    }

    public void onUnsubscribe() {

    }

    public void onMessageReceived(PSPubnubMessage message) {

    }

    public void onSideMessageReceived(PubnubSideMessage message) {

    }
}
