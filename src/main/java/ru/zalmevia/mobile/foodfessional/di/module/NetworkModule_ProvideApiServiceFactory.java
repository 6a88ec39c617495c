/*
 * Builds the ApiService by taking an OkHttp client builder and a Retrofit builder from their
 * providers at get() time and handing both to NetworkModule.provideApiService(); a null service
 * becomes a NullPointerException. The component wraps this factory in DoubleCheck, so get() runs
 * once per component and asks the builder providers only then.
 */
package ru.zalmevia.mobile.foodfessional.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import ru.zalmevia.mobile.foodfessional.api.ApiService;

@SuppressWarnings("unchecked")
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
    // Both providers are resolved before the module method runs, so a failure while building
    // either builder surfaces here, before any service exists.
    return provideApiService(
        module, okHttpClientBuilderProvider.get(), retrofitBuilderProvider.get());
  }

  public static NetworkModule_ProvideApiServiceFactory create(
      NetworkModule module,
      Provider<OkHttpClient.Builder> okHttpClientBuilderProvider,
      Provider<Retrofit.Builder> retrofitBuilderProvider) {
    return new NetworkModule_ProvideApiServiceFactory(
        module, okHttpClientBuilderProvider, retrofitBuilderProvider);
  }

  public static ApiService provideApiService(
      NetworkModule instance,
      OkHttpClient.Builder okHttpClientBuilder,
      Retrofit.Builder retrofitBuilder) {
    return Preconditions.checkNotNull(
        instance.provideApiService(okHttpClientBuilder, retrofitBuilder),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
