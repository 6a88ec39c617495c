/*
 * Builds and caches the Retrofit services for the main API and the legacy API over one shared
 * OkHttp client. Each getter creates its object lazily with double-checked locking on the class.
 * reCreateService stores the bearer token and rebuilds the main service. The client's interceptor
 * reads the stored token on every request, so both services send the newest token without being
 * rebuilt.
 */
package ru.zalmevia.mobile.webrtc.api;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zalmevia.mobile.webrtc.BuildConfig;

public final class ApiFactory {
    private static final String LEGACY_API_URL = BuildConfig.LEGACY_API_URL;
    private static final String TAG = "ApiFactory";

    private static final long CONNECTION_TIMEOUT_MILLIS = 20000L;
    private static final long READ_TIMEOUT_MILLIS = 20000L;
    private static final long WRITE_TIMEOUT_MILLIS = 20000L;
    /**
     * volatile, so a thread that sees a non-null service also sees it fully built, as the unlocked
     * first check in getApiService needs.
     */
    private static volatile ApiService sService;

    private static volatile LegacyApiService legacyApiService;

    private static OkHttpClient sClient;
    /**
     * Bearer token read by the client interceptor on each request; null means no Authorization
     * header is added.
     */
    private static String token;

    public static ApiService getApiService() {
        // Reads the field once into a local so the fast path costs one volatile read; the second
        // check under the lock stops two threads from both building a service.
        ApiService service = sService;
        if (service == null) {
            synchronized (ApiFactory.class) {
                service = sService;
                if (service == null) {
                    service = createService();
                    sService = service;
                }
            }
        }
        return service;
    }

    private static ApiService createService() {
        return new Retrofit.Builder()
                .baseUrl(BuildConfig.API_URL)
                .client(getClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(ApiService.class);
    }

    public static LegacyApiService getLegacyApiService() {
        LegacyApiService service = legacyApiService;
        if (service == null) {
            synchronized (ApiFactory.class) {
                service = legacyApiService;
                if (service == null) {
                    service = createLegacyApiService();
                    legacyApiService = service;
                }
            }
        }
        return service;
    }

    /**
     * Public and uncached: each call builds a new service, while getLegacyApiService keeps one.
     */
    public static LegacyApiService createLegacyApiService() {
        return new Retrofit.Builder()
                .baseUrl(LEGACY_API_URL)
                .client(getClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(LegacyApiService.class);
    }

    /**
     * The same double-checked pattern, so the main and legacy services share one client, with its
     * connection pool and interceptors.
     */
    private static OkHttpClient getClient() {
        OkHttpClient client = sClient;
        if (client == null) {
            synchronized (ApiFactory.class) {
                client = sClient;
                if (client == null) {
                    client = buildClient();
                    sClient = client;
                }
            }
        }
        return client;
    }

    /**
     * Sets the token before rebuilding, so requests from the new service carry it; the legacy
     * service is not rebuilt but still gets the token through the shared interceptor.
     */
    public static void reCreateService(String token) {
        ApiFactory.token = token;
        sService = createService();
    }

    private static OkHttpClient buildClient() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Level NONE logs nothing.
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        return new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .connectTimeout(CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .writeTimeout(WRITE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                // An application interceptor: OkHttp drops Authorization when following a redirect
                // to another host.
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    Request.Builder builder = request.newBuilder();
                    // The header goes on a fresh copy of each request, so a token change applies
                    // from the next request.
                    if (token != null)
                        builder.addHeader("Authorization", "Bearer " + token);
                    okhttp3.Response response = chain.proceed(builder.build());

                    if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        //TODL сделать авторизацию
                    }

                    return response;
                })
                .build();
    }
}
