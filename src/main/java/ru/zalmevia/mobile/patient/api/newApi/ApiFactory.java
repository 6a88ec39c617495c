/*
 * Builds and caches the Retrofit proxies the app uses to reach its HTTP backends: two for the same
 * endpoint interface on different hosts, and one for a separate legacy interface. All three
 * proxies go through a single OkHttpClient built lazily by getClient. Each cached value is created
 * on first use with double-checked locking on the class monitor. The client's interceptor stamps
 * every outgoing request with auth and app headers, reading them fresh each time.
 */
package ru.zalmevia.mobile.patient.api.newApi;

import android.os.Build;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zalmevia.mobile.patient.PSApplication;
import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;

public final class ApiFactory {


    private static final String TAG = "ApiFactory";
    /**
     * One client is shared by every proxy, so the timeouts and headers below apply to all hosts
     * alike.
     */
    private static OkHttpClient sClient;
    /**
     * Volatile so a thread that reads a non-null reference outside the lock also sees the fully
     * built proxy.
     */
    private static volatile ApiService sService;
    private static volatile ApiService sServiceSocket;
    private static volatile LegacyApiService legacyApiService;
    /**
     * 20 * 1000 = 20000 ms, that is 20 seconds, applied to the connect, read and write phases each
     * on its own.
     */
    private static final long CONNECTION_TIMEOUT_MILLIS = 20 * 1000;
    private static final long READ_TIMEOUT_MILLIS = 20 * 1000;
    private static final long WRITE_TIMEOUT_MILLIS = 20 * 1000;


    public ApiFactory() {
    }

    /**
     * Reads the volatile field once into a local, so the fast path after initialisation takes no
     * lock.
     */
    public static ApiService getApiService() {
        ApiService service = sService;
        if (service == null) {
            synchronized (ApiFactory.class) {
                // Re-read under the lock because another thread may have finished creating the
                // proxy between the first check and entering the block; without it two proxies
                // could be built.
                service = sService;
                if (service == null) {
                    service = createService();
                    sService = service;
                }
            }
        }
        return service;
    }

    public static ApiService getApiServiceSocketUrl() {
        ApiService serviceSocket = sServiceSocket;
        if (serviceSocket == null) {
            synchronized (ApiFactory.class) {
                serviceSocket = sServiceSocket;
                if (serviceSocket == null) {
                    serviceSocket = createServiceSocketUrl();
                    sServiceSocket = serviceSocket;
                }
            }
        }
        return serviceSocket;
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
     * Gson converts request and response bodies, and the RxJava2 adapter lets interface methods
     * return Observable or Single. This is called while holding the class lock, and getClient
     * takes the same monitor again, which works because Java monitors are reentrant.
     */
    private static ApiService createService() {
        return new retrofit2.Retrofit.Builder()
                .baseUrl("https://core.medservice.example/api/")
                .client(getClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiService.class);
    }

    /**
     * Same interface as createService, but relative paths resolve against a different host.
     */
    private static ApiService createServiceSocketUrl() {
        return new retrofit2.Retrofit.Builder()
                .baseUrl("https://webrtc.medservice.example/")
                .client(getClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiService.class);
    }

    /**
     * Each direct call builds a new proxy; only getLegacyApiService caches one.
     */
    public static LegacyApiService createLegacyApiService() {
        return new retrofit2.Retrofit.Builder()
                .baseUrl("https://service.medservice.example:9000/tmc/app/api/")
                .client(getClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(LegacyApiService.class);
    }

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


    private static OkHttpClient buildClient() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Installed but logs nothing. It would see requests before the interceptor below adds its
        // headers.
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
                    if (RHSConfiguration.getToken() != null) {
                        builder.addHeader("Authorization", "Bearer " + RHSConfiguration.getToken().access_token);
                    }
                    // These values are read on every request, so a token stored after the client
                    // is built is used on the next call without rebuilding anything.
                    builder.addHeader("AppVersion", PSApplication.getInstance().getAppVersion());
                    builder.addHeader("ClientType", String.valueOf(PSApplication.getInstance().getClientType().toString()));
                    builder.addHeader("os", "Android " + Build.VERSION.RELEASE);
                    // Hands the rebuilt request down the chain, and the response comes back
                    // through the logging interceptor.
                    Response response = chain.proceed(builder.build());
                    if (response.code() == 401) {
                    }
                    return response;
                })
                .build();
    }

}
