/*
 * Assembles the network stack. A shared OkHttpClient.Builder carries the timeouts, a logging
 * interceptor and a header interceptor, and a shared Retrofit.Builder carries the RxJava2 call
 * adapter and Gson conversion. Each of the three service providers builds an OkHttpClient from the
 * shared builder, sets it and a base URL on the shared Retrofit builder, and creates its service
 * interface. All providers are @Singleton, so each runs at most once per component.
 */
package ru.zalmevia.mobile.patient.di.module

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import dagger.Module
import dagger.Provides
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth.Token
import ru.zalmevia.mobile.patient.api.newApi.ApiService
import ru.zalmevia.mobile.patient.api.newApi.LegacyApiService
import ru.zalmevia.mobile.patient.data.network.WebRTCService

@Module
open class NetworkModule {

    @Provides
    @Singleton
    fun provideOkHttpClientBuilder(application: PSApplication): OkHttpClient.Builder {

        val logging = HttpLoggingInterceptor()
        // At Level.NONE the interceptor passes calls through without logging anything; changing
        // this level is all it takes to turn output on.
        logging.level = HttpLoggingInterceptor.Level.NONE

        return OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .writeTimeout(WRITE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .addInterceptor(logging)
                .addInterceptor(object : Interceptor {
                    // An application interceptor runs once per call; OkHttp drops Authorization
                    // when following a redirect to another host. It runs after the logging
                    // interceptor, so that interceptor never sees the headers added here.
                    override fun intercept(chain: Interceptor.Chain): Response {

                        val request = chain.request()
                        val builder = request.newBuilder()
                        // The token is read on every request, so a refreshed or cleared token
                        // applies to the next call without rebuilding the client; when it is null,
                        // the request goes out without Authorization.
                        val token: Token? = RHSConfiguration.getToken()
                        if (token != null) {
                            // addHeader appends rather than replaces, so a request that already
                            // carries Authorization ends up with two such headers.
                            builder.addHeader("Authorization", "Bearer " + token.access_token)
                        }
                        builder.addHeader("os", "Android " + android.os.Build.VERSION.RELEASE)
                        builder.addHeader("ClientType", application.clientType.toString())
                        builder.addHeader("AppVersion", application.appVersion)

                        return chain.proceed(builder.build())
                    }

                })
    }

    @Provides
    @Singleton
    fun provideRetrofitBuilder(): Retrofit.Builder {

        return Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())

    }

    @Provides
    @Singleton
    fun provideApiService(
            okHttpClientBuilder: OkHttpClient.Builder,
            retrofitBuilder: Retrofit.Builder): ApiService {

        // The shared Retrofit builder is reused here, and client() and baseUrl() overwrite
        // whatever an earlier provider set, so every service provider must set both before calling
        // build().
        return retrofitBuilder.client(okHttpClientBuilder.build())
                .baseUrl("https://core.clinic.example/api/")
                .build()
                .create(ApiService::class.java)
    }

    @Provides
    @Singleton
    fun provideLegacyApiService(
            okHttpClientBuilder: OkHttpClient.Builder,
            retrofitBuilder: Retrofit.Builder): LegacyApiService {

        return retrofitBuilder.client(okHttpClientBuilder.build())
                .baseUrl("https://service.clinic.example:9000/tmc/clinic/api/")
                .build()
                .create(LegacyApiService::class.java)
    }

    @Provides
    @Singleton
    fun provideWebRTCService(
            okHttpClientBuilder: OkHttpClient.Builder,
            retrofitBuilder: Retrofit.Builder): WebRTCService {

        return retrofitBuilder.client(okHttpClientBuilder.build())
                .baseUrl("https://webrtc.clinic.example/")
                .build()
                .create(WebRTCService::class.java)
    }

    companion object {
        /**
         * 20 * 1000L is 20000 ms, or 20 seconds, and the same value is used for connect, read and
         * write.
         */
        private const val CONNECTION_TIMEOUT_MILLIS = 20 * 1000L
        private const val READ_TIMEOUT_MILLIS = 20 * 1000L
        private const val WRITE_TIMEOUT_MILLIS = 20 * 1000L
    }

}
