/*
 * Builds the LegacyApiService for injection. Each get() pulls an OkHttpClient.Builder and a
 * Retrofit.Builder from their providers and passes both to NetworkModule.provideLegacyApiService
 * on the stored module. The static provideLegacyApiService serves callers that already hold both
 * builders and want to skip the providers.
 */
package ru.zalmevia.mobile.patient.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import ru.zalmevia.mobile.patient.api.newApi.LegacyApiService;

public final class NetworkModule_ProvideLegacyApiServiceFactory implements Factory<LegacyApiService> {
  private final NetworkModule module;

  private final Provider<OkHttpClient.Builder> okHttpClientBuilderProvider;

  private final Provider<Retrofit.Builder> retrofitBuilderProvider;

  public NetworkModule_ProvideLegacyApiServiceFactory(
      NetworkModule module,
      Provider<OkHttpClient.Builder> okHttpClientBuilderProvider,
      Provider<Retrofit.Builder> retrofitBuilderProvider) {
    this.module = module;
    this.okHttpClientBuilderProvider = okHttpClientBuilderProvider;
    this.retrofitBuilderProvider = retrofitBuilderProvider;
  }

  @Override
  public LegacyApiService get() {
    // Both providers are asked on every call, the OkHttp builder first, because Java evaluates
    // arguments left to right.
    return provideLegacyApiService(module, okHttpClientBuilderProvider.get(), retrofitBuilderProvider.get());
  }

  public static NetworkModule_ProvideLegacyApiServiceFactory create(NetworkModule module, Provider<OkHttpClient.Builder> okHttpClientBuilderProvider, Provider<Retrofit.Builder> retrofitBuilderProvider) {
    return new NetworkModule_ProvideLegacyApiServiceFactory(module, okHttpClientBuilderProvider, retrofitBuilderProvider);
  }

  public static LegacyApiService provideLegacyApiService(NetworkModule instance,
      OkHttpClient.Builder okHttpClientBuilder, Retrofit.Builder retrofitBuilder) {
    // A null service from the module throws NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideLegacyApiService(okHttpClientBuilder, retrofitBuilder), "Cannot return null from a non-@Nullable @Provides method");
  }
}
