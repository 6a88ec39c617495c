/*
 * Callback for create requests with two no-op success hooks, one receiving the new Long id and one
 * a JSONObject; the raw base type makes every callback take RHSResponseObject.
 */
package ru.zalmevia.mobile.patient.api.RHSEvents;

import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSResponseObject;

public abstract class OnCreated extends OnRequestCompleteBase {

    public void OnSuccess(RHSResponseObject response, Long Id) {
    }

    public void OnSuccess(RHSResponseObject response, JSONObject jsonObject){

    }
}
