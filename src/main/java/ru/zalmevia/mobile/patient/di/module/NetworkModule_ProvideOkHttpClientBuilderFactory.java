/*
 * Produces an OkHttpClient.Builder for injection by passing the PSApplication from its provider to
 * NetworkModule.provideOkHttpClientBuilder on the stored module.
 */
package ru.zalmevia.mobile.patient.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import ru.zalmevia.mobile.patient.PSApplication;

public final class NetworkModule_ProvideOkHttpClientBuilderFactory implements Factory<OkHttpClient.Builder> {
  private final NetworkModule module;

  private final Provider<PSApplication> applicationProvider;

  public NetworkModule_ProvideOkHttpClientBuilderFactory(NetworkModule module,
      Provider<PSApplication> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public OkHttpClient.Builder get() {
    // The application is taken from applicationProvider again on every get(); whether that is the
    // same object each time depends on the provider.
    return provideOkHttpClientBuilder(module, applicationProvider.get());
  }

  public static NetworkModule_ProvideOkHttpClientBuilderFactory create(NetworkModule module,
      Provider<PSApplication> applicationProvider) {
    return new NetworkModule_ProvideOkHttpClientBuilderFactory(module, applicationProvider);
  }

  public static OkHttpClient.Builder provideOkHttpClientBuilder(NetworkModule instance,
      PSApplication application) {
    // A null builder from the module throws NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideOkHttpClientBuilder(application), "Cannot return null from a non-@Nullable @Provides method");
  }
}
