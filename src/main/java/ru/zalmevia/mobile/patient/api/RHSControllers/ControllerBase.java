package ru.zalmevia.mobile.patient.api.RHSControllers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSFileRequestObject;
import ru.zalmevia.mobile.patient.api.RHSHttp.FileServer.HttpFileClient;
import ru.zalmevia.mobile.patient.api.RHSHttp.HttpClient;
import ru.zalmevia.mobile.patient.api.RHSRequestJson;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;

/**
 * This is base class for all controllers<br>
 * Define basic methods for preparing requests
 *
 */
@SuppressWarnings("all")
public abstract class ControllerBase {
    /**
     * Each controller instance owns its own HTTP clients; requests built by this controller are
     * executed through these, not through a shared client.
     */
    protected HttpClient httpClient = new HttpClient<>();
    protected HttpFileClient httpFileClient = new HttpFileClient();
    private RHSConfiguration mConfig;

    /**
     * Get controller name
     *
     * @return {@link String}
     */
    protected abstract String getControllerName();

    /**
     * Build request JSON
     * @param context current context
     * @param endPoint current enpoint
     * @param version api version
     * @param controller api controller
     * @param route api route
     * @param requestType type of request
     * @param jsonParams json data
     * @return object for request
     */
    public static RHSRequestJson buildJson(Context context, String endPoint, int version,
                                           String controller, String route, HttpClient.RequestType requestType,
                                           HashMap<String, Object> jsonParams){
        // Thin public entry point for the private JSON builder, so JSON requests get the same URL
        // and headers as plain requests.
        return buildRequestJson(context, endPoint, version, controller, route, requestType, jsonParams);
    }


    /**
     * Build request object for default controller and route
     * @param context current context
     * @param endPoint current enpoint
     * @param controller api controller
     * @param route api route
     * @param requestType type of request
     * @param params query parameters
     * @return object for request
     */
    public static RHSRequestObject buildRequestObject(Context context, String endPoint, String controller,
                                                      String route, HttpClient.RequestType requestType,
                                                      HashMap<String, String> params){
        // Defaults the API version to 1. The URL therefore always carries a "v1/" segment.
        return buildRequestObject(context, endPoint, 1, controller, route, requestType, params);
    }


    /**
     * Build request object for default controller and route and provide specific api version
     * @param context current context
     * @param endPoint current enpoint
     * @param version api version
     * @param controller api controller
     * @param route api route
     * @param requestType type of request
     * @param params query parameters
     * @return object for request
     */
    public static RHSRequestObject buildRequestObject(Context context, String endPoint, int version, String controller,
                                               String route, HttpClient.RequestType requestType,
                                               HashMap<String, String> params){
        RHSRequestObject request = new RHSRequestObject();
        // No separators are inserted except after the version, so endPoint must end with "/" and
        // controller with "/". For example, endPoint "base/", version 2, controller "counters/"
        // and route "patient" give "base/v2/counters/patient".
        request.url = String.format("%sv%d/%s%s", endPoint, version, controller, route);
        request.version = version;
        request.endPoint = endPoint;
        request.controller = controller;
        request.route = route;
        request.params = params;
        // A new header map is built for every request. The token is read now, so a request built
        // before a token change keeps the old Authorization value, and headers added to one
        // request never leak into another.
        request.headers = getConstantHeaders();
        request.requestType = requestType;
        request.context = context;
        return request;
    }

    /**
     * Build request object for default controller and route and provide specific EndPoint
     * @param context current context
     * @param endPoint current enpoint
     * @param controller api controller
     * @param route api route
     * @param requestType type of request
     * @param params query parameters
     * @return object for request
     */
    public static RHSRequestObject buildRequestObjectWithoutVersion(Context context, String endPoint,
                                                                    String controller, String route,
                                                                    HttpClient.RequestType requestType, HashMap<String, String> params){
        RHSRequestObject request = new RHSRequestObject();
        // Same concatenation without the "v<version>/" segment. For example, endPoint "base/",
        // controller "counters/" and route "patient" give "base/counters/patient". The version
        // field is left at its default.
        request.url =  String.format("%s%s%s",endPoint, controller, route);
        request.endPoint = endPoint;
        request.controller = controller;
        request.route = route;
        request.params = params;
        request.headers = getConstantHeaders();
        request.requestType = requestType;
        request.context = context;
        return request;
    }

    /**
     * Build file request object for default controller and route and provide specific endpoint
     * provides extra field refreshTokenURL
     * @param context current context
     * @param endPoint current enpoint
     * @param refreshTokenURL refreshTokenURL for fileserver calls
     * @param controller api controller
     * @param route api route
     * @param requestType type of request
     * @param params query parameters
     * @param file current file
     * @return object for request
     */
    public static RHSFileRequestObject buildFileRequestObject(Context context,
                                                              String endPoint, String refreshTokenURL,
                                                              String controller, String route,
                                                              HttpClient.RequestType requestType,
                                                              HashMap<String, String> params,
                                                              File file){
        // Defaults the version to 1 and buildJson to false.
        return buildFileRequestObject(context, endPoint, 1, refreshTokenURL, controller, route, requestType, params, file, false);
    }

    /**
     * Build file request object for default controller and route and provide specific endpoint and api version
     * provides extra field refreshTokenURL
     * @param context current context
     * @param refreshTokenURL refreshTokenURL for fileserver calls
     * @param endPoint current enpoint
     * @param version api version
     * @param controller api controller
     * @param route api route
     * @param requestType type of request
     * @param params query parameters
     * @param file current file
     * @param buildJson whether the request is built as JSON
     * @return object for request
     */
    public static RHSFileRequestObject buildFileRequestObject(Context context, String endPoint, int version,
                                                              String refreshTokenURL, String controller, String route,
                                                              HttpClient.RequestType requestType,
                                                              HashMap<String, String> params,
                                                              File file, boolean buildJson){
        // Reuses the plain builder so file requests get the same URL scheme and headers. The
        // listed fields are then copied onto the file object.
        RHSRequestObject request = buildRequestObject(context, endPoint, version, controller, route, requestType, params);

        RHSFileRequestObject fileObject = new RHSFileRequestObject();
        fileObject.url = request.url;
        fileObject.endPoint = request.endPoint;
        fileObject.controller = request.controller;
        fileObject.route = request.route;
        fileObject.params = request.params;;
        fileObject.headers = request.headers;
        fileObject.requestType = request.requestType;
        fileObject.context = request.context;

        // refreshTokenURL is separate from endPoint. The URL is built from endPoint, while
        // refreshTokenURL is stored as given.
        fileObject.refreshTokenURL = refreshTokenURL;
        fileObject.file = file;
        fileObject.buildJson = buildJson;

        return fileObject;
    }

    /**
     * Build request JSON object
     * @param context current context
     * @param endPoint current enpoint
     * @param version api version
     * @param controller api controller
     * @param route api route
     * @param requestType type of request
     * @param params json data
     * @return object for request
     */
    private static RHSRequestJson buildRequestJson(Context context, String endPoint, int version,
                                                   String controller, String route, HttpClient.RequestType requestType,
                                                   HashMap<String, Object> params){
        // Mirrors buildRequestObject, but the payload goes into jsonParams (values may be any
        // Object) instead of the string-only params map.
        RHSRequestJson request = new RHSRequestJson();
        // Same "v<version>/" URL layout as buildRequestObject. For example, version 1 and route ""
        // give "base/v1/examination/".
        request.url = String.format("%sv%d/%s%s", endPoint, version, controller, route);
        request.version = version;
        request.endPoint = endPoint;
        request.controller = controller;
        request.route = route;
        request.jsonParams = params;
        request.headers = getConstantHeaders();
        request.requestType = requestType;
        request.context = context;
        return request;
    }

    /**
     * Get constant headers
     *
     * @return {@link HashMap}
     */
    private static HashMap<String, String> getConstantHeaders(){
        HashMap<String, String> header = new HashMap<String, String>();
        // Authorization is added only when a token exists, so requests built before login go out
        // without it.
        if (RHSConfiguration.getToken() != null)
            header.put("Authorization", "Bearer " + RHSConfiguration.getToken().access_token);
        // These two entries are always put, even when the configuration returns null, since
        // HashMap accepts null values.
        header.put("appType", RHSConfiguration.getAppType());
        header.put("Accept-Language", RHSConfiguration.getSelectedLanguage());
        return header;
    }

    /**
     * Instantiate ControllerBase
     * @param config current configuration
     */
    public ControllerBase(RHSConfiguration config){
        // Every prepare* method dereferences this config, so a null config fails on the first
        // prepare call, not here.
        mConfig = config;
    }

    /**
     * Get current configuration
     * @return current configuration
     */
    public RHSConfiguration getConfig(){
        return mConfig;
    }



    /**
     * Prepare default JSON request
     * @param apiVersion api version
     * @param route api route
     * @param requestType type of request
     * @param jsonParams json object
     * @return RHSRrequestJson object
     */
    protected RHSRequestJson prepareRequestJson(int apiVersion, String route,
                                                HttpClient.RequestType requestType,
                                                HashMap<String, Object> jsonParams){

        // Uses the main endpoint and the subclass's controller name; only the version is chosen by
        // the caller.
        return buildJson(mConfig.getContext(), mConfig.getEndPoint(), apiVersion, getControllerName(),
                route, requestType, jsonParams);
    }

    /**
     * Prepare default request with specific api version
     * @param apiVersion api version
     * @param route api route
     * @param requestType type of request
     * @param params query params
     * @return RHSRequestObject
     */
    protected RHSRequestObject prepareRequestObject(int apiVersion, String route,
                                                    HttpClient.RequestType requestType,
                                                    HashMap<String, String> params){
        return buildRequestObject(mConfig.getContext(), mConfig.getEndPoint(), apiVersion,
                getControllerName(), route, requestType, params);
    }

    /**
     * Prepare request object for another endpoint without api version
     * @param endPoint endpoint to use
     * @param route api route
     * @param requestType type of request
     * @param params query parameters
     * @return RHSRequestObject
     */
    protected RHSRequestObject prepareRequestObjectWithOtherEndPoint(String endPoint, String route,
                                                                     HttpClient.RequestType requestType,
                                                                     HashMap<String, String> params){
        // The caller's endPoint replaces the configured one. No version segment is added.
        return buildRequestObjectWithoutVersion(mConfig.getContext(), endPoint, getControllerName(),
                route, requestType, params);
    }

    /**
     * Prepare request object with default version
     * @param route api route
     * @param requestType type of request
     * @param params query parameters
     * @return RHSRequestObject
     */
    protected RHSRequestObject prepareRequestObject(String route,
                                                    HttpClient.RequestType requestType,
                                                    HashMap<String, String> params){
        // Version 1 default for the common case.
        return prepareRequestObject(1, route, requestType, params);
    }

    /**
     * Prepare request object for the file endpoint with default version
     * @param route api route
     * @param requestType type of request
     * @param params query parameters
     * @return RHSRequestObject
     */
    protected RHSRequestObject prepareFileControllerRequestObject(String route,
                                                    HttpClient.RequestType requestType,
                                                    HashMap<String, String> params){
        return prepareFileControllerRequestObject(1, route, requestType, params);
    }

    /**
     * Same as prepareRequestObject but on the file endpoint. It returns a plain request with no
     * file attached.
     */
    protected RHSRequestObject prepareFileControllerRequestObject(int apiVersion, String route,
                                                                 HttpClient.RequestType requestType,
                                                                 HashMap<String, String> params){
        return buildRequestObject(mConfig.getContext(), mConfig.getFileEndPoint(), apiVersion,
                getControllerName(), route, requestType, params);
    }



    /**
     * Prepare file request object with specific version
     * @param apiVersion api version
     * @param route api route
     * @param requestType type of request
     * @param params query parameters
     * @return RHSFileRequestObject
     */
    protected RHSFileRequestObject prepareFileRequestObject(int apiVersion, String route,
                                                            HttpClient.RequestType requestType,
                                                            HashMap<String, String> params,
                                                            File file) {
        // buildJson defaults to false.
        return prepareFileRequestObject(apiVersion, route, requestType, params, file, false);
    }

    /**
     * Prepare file request object with default version
     * @param route api route
     * @param requestType type of request
     * @param params query parameters
     * @return RHSFileRequestObject
     */
    protected RHSFileRequestObject prepareFileRequestObject(String route,
                                                            HttpClient.RequestType requestType,
                                                            HashMap<String, String> params,
                                                            File file){
        return prepareFileRequestObject(1, route, requestType, params, file);
    }

    /**
     * Prepare file request object with specific version
     * @param apiVersion api version
     * @param route api route
     * @param requestType type of request
     * @param params query parameters
     */
    protected RHSFileRequestObject prepareFileRequestObject(int apiVersion, String route,
                                                            HttpClient.RequestType requestType,
                                                            HashMap<String, String> params,
                                                            File file, boolean buildJson){
        // The file endpoint forms the URL, and the main endpoint is passed in as refreshTokenURL.
        // Keep this argument order when editing, since both are plain Strings and a swap still
        // compiles.
        return buildFileRequestObject(getConfig().getContext(), mConfig.getFileEndPoint(), apiVersion,
                mConfig.getEndPoint(), getControllerName(), route, requestType, params, file, buildJson);
    }

    /**
     * Prepare file request object with default version
     * @param route api route
     * @param requestType type of request
     * @param params query parameters
     */
    protected RHSFileRequestObject prepareFileRequestObject(String route,
                                                            HttpClient.RequestType requestType,
                                                            HashMap<String, String> params,
                                                            File file, boolean buildJson){
        // Always version 1, unlike the overload above that takes apiVersion.
        return buildFileRequestObject(getConfig().getContext(), mConfig.getFileEndPoint(), 1,
                mConfig.getEndPoint(), getControllerName(), route, requestType, params, file, buildJson);
    }

    /**
     * Prepare request object with an image
     * @param route api route
     * @param requestType type of request
     * @param params query parameters
     */
    protected RHSRequestObject prepareRequestObject(String route,
                                                    HttpClient.RequestType requestType,
                                                    Drawable image, boolean isJPEG,
                                                    HashMap<String, String> params){

        // Builds a normal version-1 request first, then attaches the image and its JPEG flag.
        RHSRequestObject request = prepareRequestObject(route, requestType, params);
        request.image = image;
        request.isJPEG = isJPEG;

        return request;
    }

    /**
     * Get array query
     * @param key key
     * @param list array of items
     * @return {@link String}
     */
    protected String getArrayQuery(String key, ArrayList<String> list){
        // The result always starts with "?". An empty list returns just "?". Only items are
        // URL-encoded, the key is not. For example, key "ids" with items "a b" and "c" gives
        // "?ids=a+b&ids=c".
        String query = "?";
        int i=0;
        for(String item : list)
        {
            // The separator goes before every item except the first.
            if(i++ >0)
                query += "&";
            try {
                // "utf-8" is a charset every Java platform must support, so the catch branch is
                // not expected to run.
                query+=String.format("%s=%s", key, URLEncoder.encode(item, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return query;
    }
}
