/*
 * Prepares requests and hands each one to a task type chosen by the handler type. Each execute
 * overload first runs parseRequestData, which rewrites the request in place: a query string on the
 * url for GET, or a body for POST, PUT and DELETE. It then starts a new task with the handler. The
 * encoding helpers turn the request's string map into a query, a form body or JSON, splitting any
 * value that contains ArraySeparator into several entries.
 */
package ru.zalmevia.mobile.patient.api.RHSHttp;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSEvents.OnCreated;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;
import ru.zalmevia.mobile.patient.api.RHSParser;
import ru.zalmevia.mobile.patient.api.RHSRequestJson;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;

public class HttpClient<T extends RHSRequestObject> {

    /**
     * A value holding this marker is split into several values of one key, and empty pieces
     * between markers are dropped.
     */
    public static String ArraySeparator = "///";
    public static final int DEF_CONNECTION_TIMEOUT = 15000;
    public static final int INVALID_TOKEN_ERROR_CODE = 401;

    public boolean isJson;

    public void execute(T request, OnCreated handler){
        parseRequestData(request);
        new CreatedAsyncTask(handler).start(request);
    }

    public void execute(T request, OnRequestComplete handler) {
        parseRequestData(request);
        new RequestAsyncTask(handler).start(request);
    }

    /**
     * Declares its own type parameters, so the request here need not be the class's T, and T here
     * names the parsed model type.
     */
    public <T extends ResponseModelBase, TRequest extends RHSRequestObject> void execute(TRequest request, RHSParser<T> modelParser, OnRequestEntityComplete<T> handler) {
        parseRequestData(request);
        new RequestEntityAsyncTask<>(modelParser, handler).start(request);
    }

    public <T extends ResponseModelBase>  void execute(RHSRequestObject request, RHSParser<T> modelParser, OnRequestCollectionComplete<T> handler){
        parseRequestData(request);
        new RequestCollectionAsyncTask<>(modelParser, handler).start(request);
    }

    public enum RequestType {
        GET,
        POST,
        PUT,
        DELETE,
        MULTIPART
    }

    /**
     * Builds "?k=v&k=v" with each value URL-encoded as UTF-8. i counts the pairs already written,
     * so only later pairs get a leading "&". For {a="x", b="1///2"} the output holds a=x, b=1 and
     * b=2 in HashMap order, for example "?a=x&b=1&b=2". An empty map yields "?".
     */
    private static String generateQueryData(HashMap<String, String> params) {
        String returnData = "?";
        int i = 0;
        for (String key : params.keySet()) {
            try {
                String val = params.get(key);
                if (val.contains(ArraySeparator)) {
                    String[] array = val.split(ArraySeparator);
                    if (array.length > 0)
                        for (String value : array)
                            if (value.length() > 0) {
                                if (i > 0)
                                    returnData += "&" + key + "=" + URLEncoder.encode(value, "utf-8");
                                else
                                    returnData += key + "=" + URLEncoder.encode(value, "utf-8");
                                i++;
                            }
                } else {
                    if (i > 0)
                        returnData += "&" + key + "=" + URLEncoder.encode(val, "utf-8");
                    else
                        returnData += key + "=" + URLEncoder.encode(val, "utf-8");
                    i++;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return returnData;
    }

    /**
     * Builds a form body in which split values use the key[] form and every pair, the last
     * included, ends with "&": {ids="3///4"} gives "ids[]=3&ids[]=4&". An empty map yields "".
     */
    private static String generateBodyData(RHSRequestObject request) {
        String bodyData = "";
        for (String key : request.params.keySet()) {
            try {
                String value = request.params.get(key);
                if (value.contains(ArraySeparator)) {
                    String[] array = value.split(ArraySeparator);
                    if (array.length > 0)
                        for (String val : array)
                            if (val.length() > 0) {
                                bodyData += key + "[]=" + URLEncoder.encode(val, "utf-8") + "&";
                            }
                } else
                    bodyData += key + "=" + URLEncoder.encode(value, "utf-8") + "&";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return bodyData;
    }

    private static String generateSimpleJSONData(RHSRequestObject request) {
        Gson gs = new Gson();
        // A JSON request serializes its own jsonParams instead of the string map.
        if (request instanceof RHSRequestJson)
            return gs.toJson(((RHSRequestJson) request).jsonParams);
        else
            return gs.toJson(request.params);
    }

    /**
     * Changes the request itself, and for GET it appends to the url, so running it twice on one
     * request adds the query twice. Null params leave url and body as they are, and MULTIPART
     * requests are never changed here.
     */
    public static void parseRequestData(RHSRequestObject request) {
        if (request.params != null)
            switch (request.requestType) {
                case GET:
                    request.url += generateQueryData(request.params);
                    break;
                case POST:
                case PUT:
                case DELETE:
                    if (request.buildJson)
                        request.body = generateSimpleJSONData(request);
                    else
                        request.body = generateBodyData(request);
                    break;
                case MULTIPART:
                    break;
            }
    }
}
