/*
 * Dagger factory for the Retrofit.Builder binding. get and the static provideRetrofitBuilder both
 * call NetworkModule.provideRetrofitBuilder on the held module on every call, with no caching
 * here. A null result throws a NullPointerException with the given message rather than being
 * injected.
 */
package ru.zalmevia.mobile.patient.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideRetrofitBuilderFactory implements Factory<Retrofit.Builder> {
  private final NetworkModule module;

  public NetworkModule_ProvideRetrofitBuilderFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public Retrofit.Builder get() {
    return provideRetrofitBuilder(module);
  }

  public static NetworkModule_ProvideRetrofitBuilderFactory create(NetworkModule module) {
    return new NetworkModule_ProvideRetrofitBuilderFactory(module);
  }

  public static Retrofit.Builder provideRetrofitBuilder(NetworkModule instance) {
    return Preconditions.checkNotNull(instance.provideRetrofitBuilder(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
