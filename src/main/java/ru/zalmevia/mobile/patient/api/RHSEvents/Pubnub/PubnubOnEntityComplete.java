/*
 * PubNub callback that delivers one parsed ResponseModelBase subtype, plus its source object, to a
 * no-op OnSuccess.
 */
package ru.zalmevia.mobile.patient.api.RHSEvents.Pubnub;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public abstract class PubnubOnEntityComplete<T extends ResponseModelBase> extends PubnubBaseEvent {

    public void OnSuccess(Object source, T Model) {

    }
}
