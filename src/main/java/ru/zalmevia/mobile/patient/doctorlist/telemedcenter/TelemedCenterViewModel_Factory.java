/*
 * Creates TelemedCenterViewModel instances. Each get() asks both providers for a PSApplication and
 * a DataRepository and passes them to newInstance, so every call returns a new view model. create
 * only wraps the providers, and newInstance can be called directly with values already at hand.
 */
package ru.zalmevia.mobile.patient.doctorlist.telemedcenter;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.zalmevia.mobile.patient.PSApplication;
import ru.zalmevia.mobile.patient.data.repository.DataRepository;

public final class TelemedCenterViewModel_Factory implements Factory<TelemedCenterViewModel> {
  private final Provider<PSApplication> applicationProvider;

  private final Provider<DataRepository> repositoryProvider;

  public TelemedCenterViewModel_Factory(Provider<PSApplication> applicationProvider,
      Provider<DataRepository> repositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public TelemedCenterViewModel get() {
    // Nothing is cached here; the providers decide whether the application and repository are
    // shared between view models.
    return newInstance(applicationProvider.get(), repositoryProvider.get());
  }

  public static TelemedCenterViewModel_Factory create(
      Provider<PSApplication> applicationProvider, Provider<DataRepository> repositoryProvider) {
    return new TelemedCenterViewModel_Factory(applicationProvider, repositoryProvider);
  }

  public static TelemedCenterViewModel newInstance(PSApplication application,
      DataRepository repository) {
    return new TelemedCenterViewModel(application, repository);
  }
}
