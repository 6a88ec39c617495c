/*
 * Runs a request whose successful reply is a JSON array, turns each element into a model with the
 * parser given at construction, and reports progress to an OnRequestCollectionComplete handler.
 * The base class drives callStartTask, callListeners and callCancelTask, and each is skipped when
 * the handler is null. A reply that is not a valid array of objects is reported through OnFail,
 * the same as a failing status code.
 */
package ru.zalmevia.mobile.patient.api.RHSHttp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;
import ru.zalmevia.mobile.patient.api.RHSParser;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;

public class RequestCollectionAsyncTask<TModel extends ResponseModelBase> extends AsyncTaskBase<OnRequestCollectionComplete, RHSRequestObject, RHSResponseObject> {
    private final RHSParser<TModel> modelParser;

    public RequestCollectionAsyncTask(RHSParser<TModel> parser, OnRequestCollectionComplete handler) {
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
            if (isSuccess(response.code)) {
                // For a three-element array the handler sees onProgress(1,3), onProgress(2,3) and
                // onProgress(3,3), then OnSuccess with three models. A reply of "[]" gives
                // OnSuccess with an empty list and no progress calls.
                ArrayList<TModel> modelList = new ArrayList<>();
                JSONObject tempObject;
                try {
                    // A parse error stops the loop and reports a failure in place of a partial
                    // list.
                    JSONArray jsonArray = new JSONArray(response.result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        tempObject = jsonArray.getJSONObject(i);
                        // Each element is turned back into text because the parser takes a JSON
                        // string rather than a JSONObject.
                        String sourceJSON = tempObject.toString();
                        TModel responseModel = modelParser.createModel(sourceJSON);
                        modelList.add(responseModel);
                        // progress reports the number of items parsed so far
                        OnRequestCompleteHandler.onProgress(i + 1, jsonArray.length());
                    }
                    OnRequestCompleteHandler.OnSuccess(response,modelList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Progress calls made before the failing element are not undone, and
                    // OnComplete still follows.
                    OnRequestCompleteHandler.OnFail(response, buildResponseError(response.result));
                }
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
