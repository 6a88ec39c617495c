/*
 * Request lifecycle callbacks with no-op defaults that subclasses override selectively. The start,
 * cancel and response hooks drive the single preloader obtained from RHSJavaApi: start shows it
 * when hidden, and cancel and response-received dismiss it when showing. OnFail and OnComplete do
 * nothing here, so a subclass that ignores them gets no error or completion handling.
 */
package ru.zalmevia.mobile.patient.api.RHSEvents;

import android.content.Context;

import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSLoaderModule.Preloader;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;

public abstract class OnRequestCompleteBase<TResponse extends RHSResponseObject> {

    /**
     * Same as the three-argument form with cancelable set to true.
     */
    public void OnStart(TResponse response, AsyncTaskBase task) {
        OnStart(response, task, true);
    }

    /**
     * Shows the preloader only when the request has a context and a task is given, and skips it
     * when one is already showing, so overlapping requests share a single preloader; the task and
     * cancel flag are handed to it.
     */
    public void OnStart(TResponse response, AsyncTaskBase task, boolean cancelable) {
        Context context = response.request.context;
        if (context != null && task != null) {
            Preloader preloader = RHSJavaApi.getPreloader();

            if (!preloader.isShowing()) {
                preloader.show(context, cancelable, task);
            }
        }
    }

    public void OnCancel(final TResponse response, final AsyncTaskBase task) {
        Context context = response.request.context;

        if (context != null && task != null) {
            Preloader preloader = RHSJavaApi.getPreloader();
            if (preloader != null && preloader.isShowing()) {
                preloader.dismiss();
            }
        }
    }

    /**
     * Unlike OnCancel this needs no task, only a context on the request, so the preloader is
     * dismissed for every response that has a context.
     */
    public void OnResponseReceived(final TResponse response) {
        Context context = response.request.context;

        if (context != null) {
            Preloader preloader = RHSJavaApi.getPreloader();
            if (preloader != null && preloader.isShowing()) {
                preloader.dismiss();
            }
        }
    }

    public void OnFail(TResponse response, String errorMsg) {
    }

    public void OnComplete(TResponse response) {
    }

}
