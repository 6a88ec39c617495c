/*
 * Shared id accessor implemented by both the chat message and side message models.
 */
package ru.zalmevia.mobile.webrtc.models.Pubnub;

public interface PubnubBaseMessage {
    String getMessageId();
}
