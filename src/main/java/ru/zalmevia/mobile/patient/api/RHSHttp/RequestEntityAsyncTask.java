/*
 * Runs a request whose successful reply is a single entity. The whole body goes to the parser
 * given at construction, and the resulting model goes to an OnRequestEntityComplete handler. The
 * base class drives the three call* hooks, and each is skipped when the handler is null.
 */
package ru.zalmevia.mobile.patient.api.RHSHttp;

import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;
import ru.zalmevia.mobile.patient.api.RHSParser;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;

public class RequestEntityAsyncTask<TModel extends ResponseModelBase> extends AsyncTaskBase<OnRequestEntityComplete, RHSRequestObject, RHSResponseObject> {
    private final RHSParser<TModel> modelParser;

    public RequestEntityAsyncTask(RHSParser<TModel> parser, OnRequestEntityComplete handler) {
        super(handler, RHSResponseObject.class);
        modelParser = parser;
    }

    @Override
    protected void callStartTask(RHSResponseObject response) {
        if (OnRequestCompleteHandler != null)
            OnRequestCompleteHandler.OnStart(response, this);
    }

    @Override
    protected void callListeners(RHSResponseObject response) {
        if (OnRequestCompleteHandler != null) {
            OnRequestCompleteHandler.OnResponseReceived(response);
            // Unlike the collection task, this task catches no JSONException, so how a malformed
            // body is handled depends on the parser's createModel. A failing status sends the body
            // to buildResponseError instead.
            if (isSuccess(response.code))
                OnRequestCompleteHandler.OnSuccess(response, modelParser.createModel(response.result));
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
