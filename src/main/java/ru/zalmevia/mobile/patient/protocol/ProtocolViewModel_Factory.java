/*
 * Builds ProtocolViewModel instances from an application provider and a DataRepository provider:
 * get pulls a value from each provider on every call and passes both to newInstance, while create
 * wraps the given providers in a new factory.
 */
package ru.zalmevia.mobile.patient.protocol;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.zalmevia.mobile.patient.PSApplication;
import ru.zalmevia.mobile.patient.data.repository.DataRepository;

public final class ProtocolViewModel_Factory implements Factory<ProtocolViewModel> {
  private final Provider<PSApplication> applicationProvider;

  private final Provider<DataRepository> repositoryProvider;

  public ProtocolViewModel_Factory(
      Provider<PSApplication> applicationProvider,
      Provider<DataRepository> repositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ProtocolViewModel get() {
    // Values are fetched per call, so whether instances share the application or repository
    // depends on how those providers were bound.
    return newInstance(applicationProvider.get(), repositoryProvider.get());
  }

  public static ProtocolViewModel_Factory create(Provider<PSApplication> applicationProvider,
      Provider<DataRepository> repositoryProvider) {
    return new ProtocolViewModel_Factory(applicationProvider, repositoryProvider);
  }

  public static ProtocolViewModel newInstance(PSApplication app, DataRepository repository) {
    return new ProtocolViewModel(app, repository);
  }
}
