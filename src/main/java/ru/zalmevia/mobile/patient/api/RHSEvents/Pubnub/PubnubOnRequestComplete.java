/*
 * PubNub callback whose no-op OnSuccess receives the result of a publish call.
 */
package ru.zalmevia.mobile.patient.api.RHSEvents.Pubnub;

import com.pubnub.api.models.consumer.PNPublishResult;

public abstract class PubnubOnRequestComplete extends PubnubBaseEvent {

    public void OnSuccess(PNPublishResult response) {

    }

}
