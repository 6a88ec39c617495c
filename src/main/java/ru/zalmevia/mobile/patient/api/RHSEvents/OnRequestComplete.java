/*
 * Callback for requests with no parsed payload; subclasses override OnSuccess, which receives only
 * the response.
 */
package ru.zalmevia.mobile.patient.api.RHSEvents;

import ru.zalmevia.mobile.patient.api.RHSResponseObject;

public abstract class OnRequestComplete extends OnRequestCompleteBase {

    public void OnSuccess(RHSResponseObject response) {
    }
}
