/*
 * Shared contract that lets both chat and side messages be identified by message id.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Pubnub;

public interface PubnubBaseMessage {

    String getMessageId();
}
