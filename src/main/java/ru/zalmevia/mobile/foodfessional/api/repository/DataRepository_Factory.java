/*
 * Builds a DataRepository from an ApiService supplied by a provider; get() asks the provider on
 * every call, so each call yields a new repository.
 */
package ru.zalmevia.mobile.foodfessional.api.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.zalmevia.mobile.foodfessional.api.ApiService;

@SuppressWarnings("unchecked")
public final class DataRepository_Factory implements Factory<DataRepository> {
  private final Provider<ApiService> apiServiceProvider;

  public DataRepository_Factory(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public DataRepository get() {
    return newInstance(apiServiceProvider.get());
  }

  public static DataRepository_Factory create(Provider<ApiService> apiServiceProvider) {
    return new DataRepository_Factory(apiServiceProvider);
  }

  /**
   * Static entry point used by get(), also callable directly when an ApiService is already at
   * hand.
   */
  public static DataRepository newInstance(ApiService apiService) {
    return new DataRepository(apiService);
  }
}
