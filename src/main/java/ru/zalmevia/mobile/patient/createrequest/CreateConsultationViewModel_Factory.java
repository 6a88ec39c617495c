/*
 * Produces CreateConsultationViewModel instances from two providers, implementing Dagger's
 * Factory. get obtains a PSApplication and a DataRepository and forwards them to newInstance,
 * which runs the constructor. create only bundles the providers, and newInstance lets callers skip
 * the providers when they already hold both values.
 */
package ru.zalmevia.mobile.patient.createrequest;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.zalmevia.mobile.patient.PSApplication;
import ru.zalmevia.mobile.patient.data.repository.DataRepository;

public final class CreateConsultationViewModel_Factory implements Factory<CreateConsultationViewModel> {
  private final Provider<PSApplication> applicationProvider;

  private final Provider<DataRepository> repositoryProvider;

  public CreateConsultationViewModel_Factory(Provider<PSApplication> applicationProvider,
      Provider<DataRepository> repositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public CreateConsultationViewModel get() {
    // A new view model is made on every call, with the application fetched before the repository.
    return newInstance(applicationProvider.get(), repositoryProvider.get());
  }

  public static CreateConsultationViewModel_Factory create(
      Provider<PSApplication> applicationProvider, Provider<DataRepository> repositoryProvider) {
    return new CreateConsultationViewModel_Factory(applicationProvider, repositoryProvider);
  }

  public static CreateConsultationViewModel newInstance(PSApplication application,
      DataRepository repository) {
    return new CreateConsultationViewModel(application, repository);
  }
}
