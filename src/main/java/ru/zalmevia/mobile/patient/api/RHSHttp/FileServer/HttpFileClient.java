/*
 * Starts one of three file-server tasks by request kind: creating a file, downloading one file, or
 * downloading a collection of parsed models. Each overload passes the request through the
 * inherited parseRequestData before the task is built and started.
 */
package ru.zalmevia.mobile.patient.api.RHSHttp.FileServer;

import okhttp3.OkHttpClient;

import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnFileCreated;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnRequestFileCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnRequestFileComplete;
import ru.zalmevia.mobile.patient.api.RHSFileRequestObject;
import ru.zalmevia.mobile.patient.api.RHSHttp.HttpClient;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;
import ru.zalmevia.mobile.patient.api.RHSParser;

public class HttpFileClient extends HttpClient<RHSFileRequestObject> {

    /**
     * All results of the request reach the caller only through onFileCreated; nothing is returned.
     */
    public void execute(OkHttpClient client, final RHSFileRequestObject requestObject, OnFileCreated onFileCreated) {
        parseRequestData(requestObject);

        FileCreatedAsyncTask createdAsyncTask = new FileCreatedAsyncTask(client, onFileCreated);
        createdAsyncTask.start(requestObject);
    }

    /**
     * fileName and extension name the saved copy; isPreview true leaves the download where the
     * task received it.
     */
    public void execute(OkHttpClient client, final RHSFileRequestObject requestObject, String fileName, String extension, boolean isPreview, OnRequestFileComplete onRequestFileComplete) {
        parseRequestData(requestObject);

        FileRequestAsyncTask task = new FileRequestAsyncTask(client, fileName, extension, isPreview, onRequestFileComplete);
        task.start(requestObject);
    }

    /**
     * The type T ties the handler's model list to the models the parser builds.
     */
    public <T extends ResponseModelBase> void execute(OkHttpClient client, final RHSFileRequestObject requestData, RHSParser<T> parser, OnRequestFileCollectionComplete<T> onRequestFileCollectionComplete) {
        parseRequestData(requestData);

        FileRequestCollectionAsyncTask<T> task = new FileRequestCollectionAsyncTask<T>(client, parser, onRequestFileCollectionComplete);
        task.start(requestData);
    }
}
