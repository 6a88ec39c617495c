/*
 * Produces the OkHttpClient.Builder by resolving the application from its provider and passing it
 * to NetworkModule.provideOkHttpClientBuilder(); a null builder triggers a NullPointerException
 * with the given message. The component caches this factory with DoubleCheck, so the application
 * lookup and the builder creation happen only once per component.
 */
package ru.zalmevia.mobile.foodfessional.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import ru.zalmevia.mobile.patient.PSApplication;

@SuppressWarnings("unchecked")
public final class NetworkModule_ProvideOkHttpClientBuilderFactory
    implements Factory<OkHttpClient.Builder> {
  private final NetworkModule module;

  private final Provider<PSApplication> applicationProvider;

  public NetworkModule_ProvideOkHttpClientBuilderFactory(
      NetworkModule module, Provider<PSApplication> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public OkHttpClient.Builder get() {
    // The application is fetched again on each get(), so this factory never holds it itself.
    return provideOkHttpClientBuilder(module, applicationProvider.get());
  }

  public static NetworkModule_ProvideOkHttpClientBuilderFactory create(
      NetworkModule module, Provider<PSApplication> applicationProvider) {
    return new NetworkModule_ProvideOkHttpClientBuilderFactory(module, applicationProvider);
  }

  public static OkHttpClient.Builder provideOkHttpClientBuilder(
      NetworkModule instance, PSApplication application) {
    return Preconditions.checkNotNull(
        instance.provideOkHttpClientBuilder(application),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
