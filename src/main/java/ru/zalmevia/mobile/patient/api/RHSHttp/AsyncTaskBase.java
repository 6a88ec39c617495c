/*
 * Runs one HTTP request per task on the AsyncTask thread pool and reports the outcome to a
 * handler. start stores the request and executes the task. onPreExecute builds the response object
 * and fires the start callback on the UI thread. doInBackground calls sendData, which opens an
 * HttpURLConnection, writes a multipart image and/or a text body, and reads the status and body
 * into the response. onPostExecute hands that response to callListeners. A 401 with a stored token
 * triggers one synchronous token refresh and a resend. Subclasses supply the three call hooks that
 * map the response onto the handler.
 */
package ru.zalmevia.mobile.patient.api.RHSHttp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSControllers.ControllerBase;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCompleteBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth.Token;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;

import timber.log.Timber;

/**
 * T is the handler, TRequest the request and TResponse the response class, which is instantiated
 * by reflection and so needs an accessible no-argument constructor.
 */
public abstract class AsyncTaskBase<T extends OnRequestCompleteBase, TRequest extends RHSRequestObject, TResponse extends RHSResponseObject>
        extends AsyncTask<TRequest, Void, TResponse> {
    private static final String TAG = "AsyncTaskBase";
    /**
     * Receives lifecycle callbacks; when it is null, cancelTask does nothing.
     */
    protected final T OnRequestCompleteHandler;
    public Class<TResponse> mResponseClass;
    /**
     * The one response object of this task, created in onPreExecute and filled in by sendData,
     * including the resend after a token refresh.
     */
    protected TResponse mResponse;
    /**
     * Static, so the flag is shared by every task in the process; refreshToken sets it.
     */
    protected static boolean mIsTokenWaiting = false;
    /**
     * Set before any refresh attempt, so IsRefreshTokenNeeded answers false afterwards and a
     * second 401 is returned instead of starting another refresh.
     */
    protected boolean isRefreshTokenFail = false;

    /**
     * Kept because onPreExecute receives no parameters but must attach the request to the new
     * response.
     */
    private TRequest mRequest;

    public AsyncTaskBase(T OnRequestCompleteHandler, Class<TResponse> response) {
        this.OnRequestCompleteHandler = OnRequestCompleteHandler;
        this.mResponseClass = response;
    }

    /**
     * The request must come through here rather than through execute, because onPreExecute reads
     * mRequest. THREAD_POOL_EXECUTOR lets tasks run in parallel instead of on the default serial
     * executor.
     */
    public void start(TRequest request) {
        mRequest = request;
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Acts at most once, since isCancelled guards repeats. cancel(true) may interrupt the worker
     * thread, and the current response is then passed to callCancelTask.
     */
    public void cancelTask() {
        if (OnRequestCompleteHandler != null && !isCancelled()) {
            this.cancel(true);
            callCancelTask(mResponse);
        }
    }

    /**
     * Runs on the UI thread before the work starts. If reflection fails, the error is only printed
     * and callStartTask is not called.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        try {
            mResponse = mResponseClass.newInstance();
            mResponse.request = mRequest;

            callStartTask(mResponse);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first request passed to execute is sent.
     */
    @Override
    protected TResponse doInBackground(TRequest... params) {
        return sendData(params[0]);
    }

    /**
     * Runs on the UI thread with the result of sendData.
     */
    @Override
    protected void onPostExecute(final TResponse response) {
        super.onPostExecute(response);

        callListeners(response);
    }

    /**
     * Returns mResponse with code set to the HTTP status, or to -1 when any step throws, and
     * result set to the body text or an error message. A 401 that qualifies for a refresh instead
     * returns whatever doRefreshToken produces.
     */
    protected TResponse sendData(final TRequest request) {
        String sType = request.requestType.name();

        URL url;
        try {
            url = new URL(request.url);
            Timber.d("url = " + request.url);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // Connect and read each time out after 15000 ms, that is 15 seconds; a timeout lands
            // in the network-failure branch with code -1.
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.setRequestMethod(sType);
            con.setRequestProperty("Content-type", "application/json");

            // When extra headers are present the content type becomes form-urlencoded first, so a
            // caller header of the same name, applied below, replaces it.
            if (request.headers != null && request.headers.size() > 0) {
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                for (String header : request.headers.keySet()) {
                    con.setRequestProperty(header,
                            request.headers.get(header));
                }
            }

            con.setUseCaches(false);

            // Only methods other than GET and DELETE write anything; for those two, neither image
            // nor body is sent even if set.
            if (!request.requestType.equals(HttpClient.RequestType.GET) &&
                    !request.requestType.equals(HttpClient.RequestType.DELETE)) {
                con.setDoInput(true);
                con.setDoOutput(true);

                // Sends the image as a single multipart part named file, with filename pic.jpeg or
                // pic.png depending on isJPEG. The bytes are "--*****" and CRLF, the
                // Content-Disposition and Content-Type lines, a blank line, the encoded image,
                // CRLF, then "--*****--" and CRLF. The boundary in the header must match these
                // markers.
                if (request.image != null) {
                    String fileName;

                    if (request.isJPEG) {
                        fileName = "pic.jpeg";
                    } else {
                        fileName = "pic.png";
                    }

                    String attachmentName = "file";
                    String attachmentFileName = fileName;
                    String crlf = "\r\n";
                    String twoHyphens = "--";
                    String boundary = "*****";
                    con.setRequestProperty("Content-type", "multipart/form-data;boundary=" + boundary);

                    DataOutputStream request1 = new DataOutputStream(con.getOutputStream());

                    request1.writeBytes(twoHyphens + boundary + crlf);
                    request1.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\";filename=\""
                            + attachmentFileName + "\"" + crlf);

                    if (request.isJPEG) {
                        request1.writeBytes("Content-Type: image/jpeg" + crlf);
                    } else {
                        request1.writeBytes("Content-Type: image/png" + crlf);
                    }
                    request1.writeBytes(crlf);

                    ByteArrayOutputStream ban = new ByteArrayOutputStream();
                    Bitmap bitmap = drawableToBitmap(request.image);

                    if (request.isJPEG) {
                        // JPEG is encoded at quality 65; PNG is lossless, so Bitmap.compress
                        // ignores the quality argument there.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 65, ban);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 65, ban);
                    }

                    request1.write(ban.toByteArray());

                    request1.writeBytes(crlf);
                    request1.writeBytes(twoHyphens + boundary +
                            twoHyphens + crlf);

                    request1.flush();
                    request1.close();

                }

                // The text body is written as UTF-8; buildJson selects a JSON content type,
                // otherwise form-urlencoded is used.
                if (request.body != null) {
                    con.setRequestProperty("Accept-Charset", "UTF-8");

                    if(!request.buildJson) {
                        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    }else{
                        con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    }

                    OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8);
                    out.write(request.body);
                    Timber.d("body = " + request.body);

                    out.flush();
                    out.close();
                }
            }

            // If reading the status throws an IOException, it is read once more; a second failure
            // reaches the outer catch and yields code -1.
            try {
                mResponse.code = con.getResponseCode();
            } catch (IOException e) {
                mResponse.code = con.getResponseCode();
            }

            // Location is captured only for POST, where it can name the created resource.
            if (request.requestType == HttpClient.RequestType.POST) {
                mResponse.location = con.getHeaderField("Location");
            }

            mResponse.urlConnection = con;

            // getErrorStream returns null unless the server answered with an error status, so a
            // successful response falls back to the normal input stream; an error status with an
            // empty body reads as empty.
            InputStream stream = con.getErrorStream();

            // Codes below 400, including 3xx, read from getInputStream.
            if (stream == null) {
                stream = mResponse.code < HttpURLConnection.HTTP_BAD_REQUEST
                        ? con.getInputStream() : new ByteArrayInputStream(new byte[0]);
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            String line;
            StringBuffer responseContent = new StringBuffer();
            // Each line is appended with '\r' in place of its terminator, so a body "a\nb" becomes
            // "a\rb\r" and callers see a trailing '\r' on every line.
            while ((line = reader.readLine()) != null) {
                responseContent.append(line);
                responseContent.append('\r');
            }
            reader.close();

            String serverResponse = responseContent.toString();
            Timber.d("serverResponse = " + serverResponse);

            // Below 400 the body becomes the result. At 400 and above it does too, unless a token
            // refresh is due, in which case the outcome of the resent request is returned.
            if (mResponse.code < HttpURLConnection.HTTP_BAD_REQUEST) {
                mResponse.result = responseContent.toString();
            } else {
                if (IsRefreshTokenNeeded(mResponse.code)) {
                    return doRefreshToken(request);
                } else {
                    mResponse.result = responseContent.toString();
                }
            }

        } catch (UnknownHostException | ConnectException | SocketTimeoutException e) {
            // Network failure: code -1 and the localized no-connection text when a context is
            // present, otherwise the exception message. request is reassigned because after a
            // refresh it is the resent request.
            mResponse.code = -1;
            mResponse.request = request;
            Context context = mResponse.request.context;

            if (context != null) {
                mResponse.result = context.getString(R.string.error_no_connection);
            } else {
                mResponse.result = e.getMessage();
            }
        } catch (Exception e) {
            // Any other exception, such as an I/O failure while writing, is reported exactly like
            // a network failure.
            mResponse.code = -1;
            mResponse.request = request;

            Context context = mResponse.request.context;
            if (context != null) {
                mResponse.result = context.getString(R.string.error_no_connection);
            } else {
                mResponse.result = e.getMessage();
            }
        }

        return mResponse;
    }

    protected abstract void callStartTask(TResponse response);

    protected abstract void callCancelTask(TResponse response);

    protected abstract void callListeners(TResponse response);

    /**
     * True for 2xx and for 304; for example 204 and 304 pass, while 301 and 404 fail.
     */
    protected boolean isSuccess(int StatusCode) {
        return (StatusCode >= 200 && StatusCode < 300) || StatusCode == 304;
    }

    /**
     * Turns an error body into one message. ModelState takes priority, and every string in every
     * array is joined with ", ", so {"ModelState":{"Email":["Required","Invalid"]}} gives
     * "Required, Invalid". Otherwise Message, error_description and then message are tried in that
     * order. With none of them the result is empty, and a body that is not a JSON object is
     * returned unchanged.
     */
    protected String buildResponseError(String answer) {
        try {
            JSONObject AnswerError = new JSONObject(answer);
            String temp = "";

            if (AnswerError.has("ModelState")) {
                JSONObject ModelState = AnswerError
                        .getJSONObject("ModelState");
                Iterator<?> keys = ModelState.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // A key whose value is not an array is skipped silently.
                    try {

                        JSONArray values = ModelState.getJSONArray(key);

                        for (int i = 0; i < values.length(); i++) {
                            temp += values.getString(i) + ", ";
                        }
                    } catch (JSONException e) {
                    }
                }
                // Drops the trailing ", " left by the loop; when ModelState yielded no strings,
                // temp stays empty.
                if (temp.length() > 2) {
                    temp = temp.substring(0, temp.length() - 2);
                }
            } else if (AnswerError.has("Message")) {
                temp = AnswerError.getString("Message");
            } else if (AnswerError.has("error_description")) {
                temp = AnswerError.getString("error_description");
            } else if (AnswerError.has("message")) {
                temp = AnswerError.getString("message");
            }

            return temp;
        } catch (JSONException e) {
            e.printStackTrace();
            return answer;
        }
    }

    // Requests a new access token with the stored refresh token, sending the request synchronously.
    protected RHSResponseObject refreshToken(Context context, String endPoint) {
        // Both flags are set before sending, so they hold even if this call fails.
        mIsTokenWaiting = true;
        isRefreshTokenFail = true;
        RHSResponseObject response = new RHSResponseObject();
        // In the sendData path this is reached only after IsRefreshTokenNeeded has confirmed a
        // stored token.
        Token token = RHSConfiguration.getToken();

        HashMap<String, String> params = new HashMap<>();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", token.refresh_token);
        params.put("client_id", "androidApp");

        RHSRequestObject request = ControllerBase.buildRequestObject(context, endPoint, "auth/", "token",
                HttpClient.RequestType.POST, params);
        HttpClient.parseRequestData(request);
        response.request = request;

        String sType = request.requestType.name();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(request.url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.setRequestMethod(sType);
            con.setRequestProperty("Content-type", "application/json");

            if (request.headers != null && request.headers.size() > 0) {
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                for (String header : request.headers.keySet()) {
                    con.setRequestProperty(header,
                            request.headers.get(header));
                }

                // The active profile id is added as a profile_id header, but only when the request
                // already carries headers.
                Long activeProfile = RHSConfiguration.getActiveProfile();
                if (activeProfile != null) {
                    con.setRequestProperty("profile_id", String.valueOf(activeProfile));
                }
            }

            con.setUseCaches(false);

            if (!request.requestType.equals(HttpClient.RequestType.GET) &&
                    !request.requestType.equals(HttpClient.RequestType.DELETE)) {
                con.setDoInput(true);
                con.setDoOutput(true);

                if (request.image != null) {
                    String fileName;

                    if (request.isJPEG) {
                        fileName = "pic.jpeg";
                    } else {
                        fileName = "pic.png";
                    }

                    String attachmentName = "file";
                    String attachmentFileName = fileName;
                    String crlf = "\r\n";
                    String twoHyphens = "--";
                    String boundary = "*****";
                    con.setRequestProperty("Content-type", "multipart/form-data;boundary=" + boundary);

                    DataOutputStream request1 = new DataOutputStream(con.getOutputStream());

                    request1.writeBytes(twoHyphens + boundary + crlf);
                    request1.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\";filename=\""
                            + attachmentFileName + "\"" + crlf);

                    if (request.isJPEG) {
                        request1.writeBytes("Content-Type: image/jpeg" + crlf);
                    } else {
                        request1.writeBytes("Content-Type: image/png" + crlf);
                    }
                    request1.writeBytes(crlf);

                    ByteArrayOutputStream ban = new ByteArrayOutputStream();
                    Bitmap bitmap = drawableToBitmap(request.image);

                    if (request.isJPEG) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 65, ban);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 65, ban);
                    }

                    request1.write(ban.toByteArray());

                    request1.writeBytes(crlf);
                    request1.writeBytes(twoHyphens + boundary +
                            twoHyphens + crlf);

                    request1.flush();
                    request1.close();
                }

                // Unlike sendData, the refresh body is always sent as form-urlencoded, matching
                // the grant parameters.
                if (request.body != null) {
                    con.setRequestProperty("Accept-Charset", "UTF-8");
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                    OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8);
                    out.write(request.body);

                    out.flush();
                    out.close();
                }
            }

            try {
                response.code = con.getResponseCode();
            } catch (IOException e) {
                response.code = con.getResponseCode();
            }

            if (request.requestType == HttpClient.RequestType.POST) {
                response.location = con.getHeaderField("Location");
            }

            response.urlConnection = con;

            InputStream stream = con.getErrorStream();

            // Here a missing error stream always falls back to getInputStream, even for an error
            // status.
            if (stream == null) {
                stream = con.getInputStream();
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            String line;
            StringBuffer responseContent = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                responseContent.append(line);
                responseContent.append('\r');
            }
            reader.close();

            // The result is the raw body whatever the status; the caller decides by the code.
            response.result = responseContent.toString();
            return response;
        } catch (UnknownHostException | ConnectException | SocketTimeoutException e) {
            response.code = -1;
            response.request = request;
            Context requestContext = response.request.context;

            if (requestContext != null) {
                response.result = requestContext.getString(R.string.error_no_connection);
            } else {
                response.result = e.getMessage();
            }
        } catch (Exception e) {
            response.code = -1;
            response.request = request;

            Context requestContext = response.request.context;
            if (requestContext != null) {
                response.result = requestContext.getString(R.string.error_no_connection);
            } else {
                response.result = e.getMessage();
            }
        }

        return response;
    }

    /**
     * Refreshes once. On status 200 it stores the Token parsed from the body, rebuilds the
     * original request from its endpoint, version, controller, route, type and params, and sends
     * it again through sendData, which refills mResponse. Because isRefreshTokenFail is already
     * true, a 401 on the resend is returned rather than refreshed again. Any other refresh status,
     * including -1, falls through below.
     */
    private TResponse doRefreshToken(final TRequest request) {
        isRefreshTokenFail = true;
        RHSResponseObject response = refreshToken(request.context, request.endPoint);

        if (response.code == 200) {
            Token token = new Token(response.result);
            RHSConfiguration.setToken(token);

            TRequest RefreshRequest = (TRequest) ControllerBase.buildRequestObject(request.context, request.endPoint,
                    request.version, request.controller, request.route,
                    request.requestType, request.params);
            HttpClient.parseRequestData(RefreshRequest);

            return sendData(RefreshRequest);
        }
        // When the refresh fails, this task's response is returned, carrying the refresh code and
        // message.
        mResponse.code = response.code;
        mResponse.result = response.result;
        return mResponse;
    }

    /**
     * Refresh only on 401, only once per task, and only when a token is stored to supply the
     * refresh_token value.
     */
    protected boolean IsRefreshTokenNeeded(int statusCode) {
        return statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && !isRefreshTokenFail && RHSConfiguration.getToken() != null;
    }

    /**
     * A BitmapDrawable's own bitmap is used directly; any other drawable is drawn onto a new
     * ARGB_8888 bitmap of its intrinsic size.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();

        // Drawables without an intrinsic size, such as a ColorDrawable reporting -1, would make
        // createBitmap throw on a size of zero or less; clamping yields a 1x1 bitmap instead.
        if (intrinsicWidth <= 0) {
            intrinsicWidth = 1;
        }
        if (intrinsicHeight <= 0) {
            intrinsicHeight = 1;
        }

        Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must span the canvas, otherwise the drawable draws at whatever bounds it had
        // before, possibly empty.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
}
