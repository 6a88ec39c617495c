/*
 * Callback for requests that return a list of models, with no-op hooks for the list and for
 * progress; it extends the raw base, so its callbacks take RHSResponseObject.
 */
package ru.zalmevia.mobile.patient.api.RHSEvents;

import java.util.ArrayList;

import ru.zalmevia.mobile.patient.api.RHSResponseObject;

public abstract class OnRequestCollectionComplete<T>extends OnRequestCompleteBase{

    public void OnSuccess(RHSResponseObject response, ArrayList<T> Models) {

    }

    public void onProgress(int max, int step) {

    }
}
