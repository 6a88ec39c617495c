/*
 * Fetches dictionary lists as DictionaryModel collections through the shared httpClient. The two
 * Dictionary overloads build their requests differently: one uses prepareRequestObject, and the
 * other uses prepareFileControllerRequestObject and adds an If-Modified-Since header. Tags is the
 * second overload with the fixed path tags.
 */
package ru.zalmevia.mobile.patient.api.RHSControllers;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.HttpClient;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary.DictionaryModel;
import ru.zalmevia.mobile.patient.api.RHSParser;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;

public class FileDictionaryController extends FileControllerBase {
    @Override
    protected String getControllerName() {
        return "dictionary/";
    }

    public FileDictionaryController(RHSConfiguration configuration) {
        super(configuration);
    }

    public void Tags(String ifModifiedSince, OnRequestCollectionComplete<DictionaryModel> callback){
        Dictionary("tags", ifModifiedSince, callback);
    }

    public void Dictionary(String url, OnRequestCollectionComplete<DictionaryModel> callback){
        RHSRequestObject requestObject = prepareRequestObject(url, HttpClient.RequestType.GET, null);
        httpClient.execute(requestObject, new RHSParser(DictionaryModel.class), callback);
    }

    public void Dictionary(String url, String ifModifiedSince, OnRequestCollectionComplete<DictionaryModel> callback) {
        RHSRequestObject requestObject = prepareFileControllerRequestObject(url, HttpClient.RequestType.GET, null);
        // The caller's string is sent unchanged as the header value.
        requestObject.addHeader("If-Modified-Since", ifModifiedSince);
        httpClient.execute(requestObject, new RHSParser(DictionaryModel.class), callback);
    }
}
