/*
 * Fetches a JSON array from the file server, turns each element into a model through the supplied
 * parser and passes the list to an OnRequestFileCollectionComplete handler. As in the other file
 * tasks, the handler sees the response first, then success or failure, then completion, and
 * nothing happens when the handler is null.
 */
package ru.zalmevia.mobile.patient.api.RHSHttp.FileServer;

import java.util.ArrayList;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnRequestFileCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSFileResponseObject;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;
import ru.zalmevia.mobile.patient.api.RHSParser;

/**
 * Аснихронный таск на получении коллекции файлов с файлового сервера
 */
public class FileRequestCollectionAsyncTask<TModel extends ResponseModelBase> extends FileTaskBase<OnRequestFileCollectionComplete> {


    /**
     * Builds one TModel from the JSON text of a single array element.
     */
    private final RHSParser<TModel> modelParser;

    public FileRequestCollectionAsyncTask(OkHttpClient client, RHSParser<TModel> modelParser, OnRequestFileCollectionComplete onRequestCompleteHandler) {
        super(client, onRequestCompleteHandler);

        this.modelParser = modelParser;
    }

    @Override
    protected void callStartTask(RHSFileResponseObject response) {
        if (OnRequestCompleteHandler != null)
            OnRequestCompleteHandler.OnStart(response, null);
    }

    @Override
    protected void callListeners(RHSFileResponseObject response) {
        if (OnRequestCompleteHandler != null) {
            OnRequestCompleteHandler.OnResponseReceived(response);

            if (isSuccess(response.code)) {
                ArrayList<TModel> models = new ArrayList<TModel>();
                try {
                    JSONObject jsonObject = null;
                    JSONArray jsonArray = new JSONArray(response.result);
                    // An empty array yields OnSuccess with an empty list and no progress calls.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        models.add(modelParser.createModel(jsonObject.toString()));
                        // Progress counts from one, so a three-element array reports 1/3, 2/3,
                        // 3/3.
                        OnRequestCompleteHandler.onProgress(i + 1, jsonArray.length());
                    }
                    OnRequestCompleteHandler.OnSuccess(response, models);
                } catch (JSONException e) {
                    e.printStackTrace();
                    OnRequestCompleteHandler.OnFail(response, buildResponseError(response.result));
                }
            } else {
                OnRequestCompleteHandler.OnFail(response, buildResponseError(response.result));
            }

            OnRequestCompleteHandler.OnComplete(response);
        }
    }

    @Override
    protected void callCancelTask(RHSFileResponseObject response) {
        if (OnRequestCompleteHandler != null)
            OnRequestCompleteHandler.OnCancel(response, null);
    }
}
