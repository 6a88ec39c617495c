package ru.zalmevia.mobile.patient.api.RHSHttp.FileServer;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCompleteBase;
import ru.zalmevia.mobile.patient.api.RHSFileRequestObject;
import ru.zalmevia.mobile.patient.api.RHSFileResponseObject;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSHttp.HttpClient;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth.Token;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;

import timber.log.Timber;

/**
 * Base of the file server tasks. Sends the request through OkHttp: a MULTIPART request uploads
 * request.file as the "file" form part, a successful GET saves the body to the temp file folder
 * under fileFinalName, and any other body is kept as text in result.
 */
public abstract class FileTaskBase<T extends OnRequestCompleteBase> extends AsyncTaskBase<T, RHSFileRequestObject, RHSFileResponseObject> {
    private final OkHttpClient mClient;
    private boolean mTokenRefreshed;

    public FileTaskBase(OkHttpClient client, T onRequestCompleteHandler) {
        super(onRequestCompleteHandler, RHSFileResponseObject.class);
        mClient = client;
    }

    /**
     * A 401 refreshes the token once against refreshTokenURL, the main endpoint, since the token
     * route is not on the file server, and then sends the request again with the new token.
     */
    @Override
    protected RHSFileResponseObject sendData(final RHSFileRequestObject request) {
        try {
            Timber.d("url = " + request.url);
            Request.Builder builder = new Request.Builder().url(request.url);
            for (String header : request.headers.keySet()) {
                // appType and Accept-Language may be null, which OkHttp does not accept.
                if (request.headers.get(header) != null) {
                    builder.header(header, request.headers.get(header));
                }
            }

            switch (request.requestType) {
                case GET:
                    builder.get();
                    break;
                case MULTIPART:
                    builder.post(new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", request.file.getName(),
                                    RequestBody.create(MediaType.parse("application/octet-stream"), request.file))
                            .build());
                    break;
                default:
                    // HttpClient.parseRequestData has already built the body as JSON or as form data.
                    MediaType contentType = MediaType.parse(request.buildJson
                            ? "application/json;charset=UTF-8"
                            : "application/x-www-form-urlencoded;charset=UTF-8");
                    builder.method(request.requestType.name(),
                            RequestBody.create(contentType, request.body != null ? request.body : ""));
                    break;
            }

            Response response = mClient.newCall(builder.build()).execute();
            mResponse.httpOkResponse = response;
            mResponse.code = response.code();

            if (request.requestType == HttpClient.RequestType.POST) {
                mResponse.location = response.header("Location");
            }

            try {
                if (request.requestType == HttpClient.RequestType.GET && isSuccess(mResponse.code)) {
                    mResponse.file = saveBody(request, response);
                } else {
                    mResponse.result = response.body().string();
                    Timber.d("serverResponse = " + mResponse.result);
                }
            } finally {
                response.close();
            }

            if (IsRefreshTokenNeeded(mResponse.code) && !mTokenRefreshed) {
                RHSResponseObject refreshResponse = refreshToken(request.context, request.refreshTokenURL);
                if (refreshResponse.code == 200) {
                    RHSConfiguration.setToken(new Token(refreshResponse.result));
                    request.addHeader("Authorization", "Bearer " + RHSConfiguration.getToken().access_token);
                    mTokenRefreshed = true;
                    return sendData(request);
                }
                mResponse.code = refreshResponse.code;
                mResponse.result = refreshResponse.result;
            }
        } catch (UnknownHostException | ConnectException | SocketTimeoutException e) {
            mResponse.code = -1;
            mResponse.request = request;
            Context context = mResponse.request.context;

            if (context != null) {
                mResponse.result = context.getString(R.string.error_no_connection);
            } else {
                mResponse.result = e.getMessage();
            }
        } catch (Exception e) {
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

    /**
     * Writes the body to "<temp file folder>/<fileFinalName>", where FileController.GetFile looks
     * for cached copies. Without a final name the encoded server name from the route is used.
     */
    private File saveBody(RHSFileRequestObject request, Response response) throws IOException {
        File folder = new File(RHSJavaApi.getTempFileFolder(request.context));
        String fileName = request.fileFinalName.isEmpty() ? request.route : request.fileFinalName;
        File file = new File(folder, fileName);
        // As in FileRequestAsyncTask, a name such as "../x" must not leave the folder.
        if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }

        InputStream inStream = response.body().byteStream();
        FileOutputStream outStream = new FileOutputStream(file);

        try {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
        } finally {
            inStream.close();
            outStream.close();
        }

        return file;
    }
}
