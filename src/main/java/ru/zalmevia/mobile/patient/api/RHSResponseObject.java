/*
 * Public fields for a response: status code, result text, location, the originating request and
 * the connection.
 */
package ru.zalmevia.mobile.patient.api;

import java.net.HttpURLConnection;

public class RHSResponseObject {
    public int code;
    public String result;
    public String location;
    public RHSRequestObject request;
    public HttpURLConnection urlConnection;
}
