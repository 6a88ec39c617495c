/*
 * Runs a request whose reply body needs no parsing and forwards its lifecycle to an
 * OnRequestComplete handler; every callback is skipped when the handler is null.
 */
package ru.zalmevia.mobile.patient.api.RHSHttp;

import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;

public class RequestAsyncTask extends AsyncTaskBase<OnRequestComplete, RHSRequestObject, RHSResponseObject> {

    public RequestAsyncTask(OnRequestComplete handler) {
        super(handler, RHSResponseObject.class);
    }

    @Override
    protected void callStartTask(RHSResponseObject response) {
        if (OnRequestCompleteHandler != null)
            OnRequestCompleteHandler.OnStart(response, this);
    }

    /**
     * The handler sees OnResponseReceived first, then OnSuccess or OnFail depending on isSuccess
     * of the status code, with OnFail getting an error built from the body. OnComplete follows in
     * both cases.
     */
    @Override
    protected void callListeners(RHSResponseObject response) {
        if (OnRequestCompleteHandler != null) {
            OnRequestCompleteHandler.OnResponseReceived(response);
            if (isSuccess(response.code))
                OnRequestCompleteHandler.OnSuccess(response);
            else
                OnRequestCompleteHandler.OnFail(response, buildResponseError(response.result));
            OnRequestCompleteHandler.OnComplete(response);
        }
    }

    @Override
    protected void callCancelTask(RHSResponseObject response) {
        if (OnRequestCompleteHandler != null)
            OnRequestCompleteHandler.OnCancel(response, this);
    }
}
