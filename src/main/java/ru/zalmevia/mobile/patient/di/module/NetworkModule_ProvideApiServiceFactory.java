/*
 * Builds the ApiService for injection. Each get() pulls an OkHttpClient.Builder and a
 * Retrofit.Builder from their providers and hands both to NetworkModule.provideApiService on the
 * stored module. The static provideApiService lets a caller that already holds both builders skip
 * the providers.
 */
package ru.zalmevia.mobile.patient.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import ru.zalmevia.mobile.patient.api.newApi.ApiService;

public final class NetworkModule_ProvideApiServiceFactory implements Factory<ApiService> {
  private final NetworkModule module;

  private final Provider<OkHttpClient.Builder> okHttpClientBuilderProvider;

  private final Provider<Retrofit.Builder> retrofitBuilderProvider;

  public NetworkModule_ProvideApiServiceFactory(
      NetworkModule module,
      Provider<OkHttpClient.Builder> okHttpClientBuilderProvider,
      Provider<Retrofit.Builder> retrofitBuilderProvider) {
    this.module = module;
    this.okHttpClientBuilderProvider = okHttpClientBuilderProvider;
    this.retrofitBuilderProvider = retrofitBuilderProvider;
  }

  @Override
  public ApiService get() {
    // Both providers are asked on every call, the OkHttp builder first, because Java evaluates
    // arguments left to right.
    return provideApiService(module, okHttpClientBuilderProvider.get(), retrofitBuilderProvider.get());
  }

  public static NetworkModule_ProvideApiServiceFactory create(NetworkModule module, Provider<OkHttpClient.Builder> okHttpClientBuilderProvider, Provider<Retrofit.Builder> retrofitBuilderProvider) {
    return new NetworkModule_ProvideApiServiceFactory(module, okHttpClientBuilderProvider, retrofitBuilderProvider);
  }

  public static ApiService provideApiService(NetworkModule instance, OkHttpClient.Builder okHttpClientBuilder, Retrofit.Builder retrofitBuilder) {
    // A null service from the module throws NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideApiService(okHttpClientBuilder, retrofitBuilder), "Cannot return null from a non-@Nullable @Provides method");
  }
}
