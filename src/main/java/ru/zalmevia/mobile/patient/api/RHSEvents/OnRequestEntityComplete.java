/*
 * Callback for requests that return one model of type T, delivered together with the response to
 * the no-op OnSuccess.
 */
package ru.zalmevia.mobile.patient.api.RHSEvents;

import ru.zalmevia.mobile.patient.api.RHSResponseObject;

public abstract class OnRequestEntityComplete<T> extends OnRequestCompleteBase {

    public void OnSuccess(RHSResponseObject response, T Model) {

    }

}
