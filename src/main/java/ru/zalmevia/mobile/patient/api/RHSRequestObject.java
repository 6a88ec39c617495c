/*
 * Mutable set of public fields describing one HTTP request: target pieces, method, version, body,
 * an optional image, and string params and headers.
 */
package ru.zalmevia.mobile.patient.api;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSHttp.HttpClient;

public class RHSRequestObject {
    public Context context;
    public HttpClient.RequestType requestType;
    public String controller;
    public String endPoint;
    public String route;
    public int version;
    public String url;
    public String body;
    public Drawable image;
    public boolean isJPEG;
    public boolean buildJson;
    public HashMap<String, String> params = new HashMap<>();
    public HashMap<String, String> headers = new HashMap<>();

    /**
     * Writes into the headers map, so adding the same key again replaces the earlier value.
     */
    public void addHeader(String key, String value)
    {
        headers.put(key, value);
    }
}
