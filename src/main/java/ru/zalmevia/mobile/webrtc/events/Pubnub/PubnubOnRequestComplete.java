/*
 * Publish callbacks: the start, completion and failure hooks come from the base class, plus a
 * success hook.
 */
package ru.zalmevia.mobile.webrtc.events.Pubnub;

import com.pubnub.api.models.consumer.PNPublishResult;

/**
 * OnSuccess receives the publish result.
 */
public abstract class PubnubOnRequestComplete extends PubnubBaseEvent {

    public void OnSuccess(PNPublishResult response) {

    }
}
