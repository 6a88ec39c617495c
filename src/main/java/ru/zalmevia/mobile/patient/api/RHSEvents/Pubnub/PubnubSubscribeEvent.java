/*
 * Listener for a PubNub subscription, with no-op hooks for subscribe, unsubscribe, regular
 * messages and side messages; subclasses override only the ones they need.
 */
package ru.zalmevia.mobile.patient.api.RHSEvents.Pubnub;

import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PSPubnubMessage;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PubnubSideMessage;

public abstract class PubnubSubscribeEvent {
    public void onUnsubscribe() {}

    public void onSubscribe() {}

    public void onMessageReceived(PSPubnubMessage event){

    }
    public void onSideMessageReceived(PubnubSideMessage event){

    }

}
