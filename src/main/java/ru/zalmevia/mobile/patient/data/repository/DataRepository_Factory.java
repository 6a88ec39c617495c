/*
 * Creates DataRepository instances for dependency injection from three providers: each get pulls
 * one value from the API, legacy API and WebRTC service providers and passes them to the
 * constructor, so any caching or sharing depends only on the providers handed to create.
 */
package ru.zalmevia.mobile.patient.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.zalmevia.mobile.patient.api.newApi.ApiService;
import ru.zalmevia.mobile.patient.api.newApi.LegacyApiService;
import ru.zalmevia.mobile.patient.data.network.WebRTCService;

public final class DataRepository_Factory implements Factory<DataRepository> {
  private final Provider<ApiService> apiServiceProvider;

  private final Provider<LegacyApiService> legacyApiServiceProvider;

  private final Provider<WebRTCService> webRTCServiceProvider;

  public DataRepository_Factory(
      Provider<ApiService> apiServiceProvider,
      Provider<LegacyApiService> legacyApiServiceProvider,
      Provider<WebRTCService> webRTCServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
    this.legacyApiServiceProvider = legacyApiServiceProvider;
    this.webRTCServiceProvider = webRTCServiceProvider;
  }

  /**
   * Adds no caching of its own: each call builds a new repository from whatever the providers
   * return.
   */
  @Override
  public DataRepository get() {
    return newInstance(
        apiServiceProvider.get(), legacyApiServiceProvider.get(), webRTCServiceProvider.get());
  }

  public static DataRepository_Factory create(
      Provider<ApiService> apiServiceProvider,
      Provider<LegacyApiService> legacyApiServiceProvider,
      Provider<WebRTCService> webRTCServiceProvider) {
    return new DataRepository_Factory(
        apiServiceProvider, legacyApiServiceProvider, webRTCServiceProvider);
  }

  /**
   * Static path for callers that already hold the three services and need no providers.
   */
  public static DataRepository newInstance(
      ApiService apiService, LegacyApiService legacyApiService, WebRTCService webRTCService) {
    return new DataRepository(apiService, legacyApiService, webRTCService);
  }
}
