/*
 * Builds the ApiService used for network calls. An OkHttp client builder with fixed timeouts and a
 * header-adding interceptor is combined with a Retrofit builder that has Gson and RxJava2
 * adapters. provideApiService depends on the other two providers, and all three are @Singleton, so
 * each is created once per component.
 */
package ru.zalmevia.mobile.foodfessional.di.module

import android.os.Build

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

import dagger.Module
import dagger.Provides

import java.io.IOException
import java.util.concurrent.TimeUnit

import javax.inject.Singleton

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import ru.zalmevia.mobile.foodfessional.api.ApiService
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration

import timber.log.Timber

@Module
open class NetworkModule {

    companion object {
        /**
         * Values are in milliseconds, so 20_000L gives 20 seconds for connect, read and write
         * alike.
         */
        private const val CONNECTION_TIMEOUT_MILLIS = 20_000L
        private const val READ_TIMEOUT_MILLIS       = 20_000L
        private const val WRITE_TIMEOUT_MILLIS      = 20_000L

    }

    @Provides
    @Singleton
    fun provideOkHttpClientBuilder(application: PSApplication): OkHttpClient.Builder {
        val loggingInterceptor = HttpLoggingInterceptor()
        // At level NONE this interceptor lets requests through without logging anything.
        loggingInterceptor.level =
            HttpLoggingInterceptor.Level.NONE

        val okHttpClientBuilder =
                OkHttpClient.Builder()
                        .connectTimeout(CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                        .readTimeout(READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                        .writeTimeout(WRITE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                        .addInterceptor(loggingInterceptor)

        // Runs as an application interceptor, after the logging interceptor added above, once per
        // call; OkHttp drops Authorization when following a redirect to another host.
        okHttpClientBuilder.addInterceptor(object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                val builder = chain.request().newBuilder()
                // The token is read on every request, so a newly stored token applies to the next
                // call without rebuilding the client; when it is null, no Authorization header is
                // sent.
                val token = RHSConfiguration.getToken()
                if (token != null) {
                    builder.addHeader("Authorization", "Bearer " + token.access_token)
                    Timber.d("Token added to request")
                }
                // addHeader appends, so a header of the same name already on the request is kept
                // next to the new one.
                builder.addHeader("os", "Android " + Build.VERSION.RELEASE)
                // clientType goes through toInt() and is sent as a decimal string.
                builder.addHeader(
                    "ClientType",
                    application.clientType.toInt().toString()
                )
                val appVersion =
                    application.appVersion
                builder.addHeader("AppVersion", appVersion)
                // Requests are immutable, so the headers take effect only through this rebuilt
                // copy.
                return chain.proceed(builder.build())
            }


        })
        // The builder is returned unbuilt; provideApiService calls build() on it.
        return okHttpClientBuilder
    }

    @Provides
    @Singleton
    fun provideRetrofitBuilder(): Retrofit.Builder =
            Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())

    /**
     * Retrofit requires a base URL that ends in a slash, and relative paths in ApiService resolve
     * under api/.
     */
    @Provides
    @Singleton
    fun provideApiService(okHttpClientBuilder: OkHttpClient.Builder,
                          retrofitBuilder: Retrofit.Builder): ApiService =
            retrofitBuilder
                    .client(okHttpClientBuilder.build())
                    .baseUrl("https://core.clinic.example/api/")
                    .build()
                    .create(ApiService::class.java)
}
