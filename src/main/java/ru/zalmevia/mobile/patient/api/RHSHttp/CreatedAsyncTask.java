/*
 * Runs a request whose successful reply is a JSON object with a "requestId" field, and forwards
 * the task's lifecycle to an OnCreated handler. The base class drives callStartTask, callListeners
 * and callCancelTask, and each does nothing when the handler is null. On success the handler gets
 * two OnSuccess calls, first with the parsed object and then with the id, before OnComplete.
 */
package ru.zalmevia.mobile.patient.api.RHSHttp;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSEvents.OnCreated;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;

public class CreatedAsyncTask extends AsyncTaskBase<OnCreated, RHSRequestObject, RHSResponseObject> {

    public CreatedAsyncTask(OnCreated handler) {
        super(handler, RHSResponseObject.class);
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
            if (isSuccess(response.code)) {
                // A reply that is not a JSON object only logs the error; no OnFail follows, and
                // the id step below still runs.
                try {
                    JSONObject json = new JSONObject(response.result);
                    OnRequestCompleteHandler.OnSuccess(response, json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The reply is parsed a second time here. A missing or non-numeric "requestId"
                // leaves id null, so -1 is reported; for example, {"status":1} gives
                // OnSuccess(response, -1).
                Long id = null;
                try {
                    id = new JSONObject(response.result).getLong("requestId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (id != null)
                    OnRequestCompleteHandler.OnSuccess(response, id);
                else
                    OnRequestCompleteHandler.OnSuccess(response,(long)(-1));
            } else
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
