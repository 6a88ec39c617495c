/*
 * Callback for file-server requests that return a list: it inherits the single-File success hook
 * and adds no-op hooks for the model list and for progress as max and step counts.
 */
package ru.zalmevia.mobile.patient.api.RHSEvents.FileServer;

import java.util.ArrayList;

import ru.zalmevia.mobile.patient.api.RHSFileResponseObject;

public abstract class OnRequestFileCollectionComplete<T> extends OnRequestFileComplete {

    public void OnSuccess(RHSFileResponseObject response, ArrayList<T> Models) {

    }

    public void onProgress(int max, int step) {

    }
}
