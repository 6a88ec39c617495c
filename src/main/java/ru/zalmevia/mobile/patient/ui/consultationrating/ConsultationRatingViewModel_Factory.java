/*
 * Builds ConsultationRatingViewModel instances for Dagger from a PSApplication provider and a
 * DataRepository provider. get() resolves both providers on every call and passes the results to
 * newInstance, so each call yields a new view model. newInstance can also be called with
 * ready-made dependencies, bypassing the providers.
 */
package ru.zalmevia.mobile.patient.ui.consultationrating;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.zalmevia.mobile.patient.PSApplication;
import ru.zalmevia.mobile.patient.data.repository.DataRepository;

public final class ConsultationRatingViewModel_Factory implements Factory<ConsultationRatingViewModel> {
  private final Provider<PSApplication> applicationProvider;

  private final Provider<DataRepository> repositoryProvider;

  public ConsultationRatingViewModel_Factory(Provider<PSApplication> applicationProvider,
      Provider<DataRepository> repositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ConsultationRatingViewModel get() {
    // Both providers are asked again on each call, so their bindings decide whether the
    // application and repository are shared or new.
    return newInstance(applicationProvider.get(), repositoryProvider.get());
  }

  public static ConsultationRatingViewModel_Factory create(
      Provider<PSApplication> applicationProvider, Provider<DataRepository> repositoryProvider) {
    return new ConsultationRatingViewModel_Factory(applicationProvider, repositoryProvider);
  }

  public static ConsultationRatingViewModel newInstance(PSApplication application,
      DataRepository repository) {
    return new ConsultationRatingViewModel(application, repository);
  }
}
