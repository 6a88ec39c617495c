/*
 * Creates CreateConsultationDutyViewModel instances from an application provider and a repository
 * provider, implementing Dagger's Factory. get fetches one of each and forwards them to
 * newInstance, which invokes the constructor. create just stores the providers, and newInstance
 * also serves callers that already hold both arguments.
 */
package ru.zalmevia.mobile.patient.createconsultationduty;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.zalmevia.mobile.patient.PSApplication;
import ru.zalmevia.mobile.patient.data.repository.DataRepository;

public final class CreateConsultationDutyViewModel_Factory implements Factory<CreateConsultationDutyViewModel> {
  private final Provider<PSApplication> applicationProvider;

  private final Provider<DataRepository> repositoryProvider;

  public CreateConsultationDutyViewModel_Factory(Provider<PSApplication> applicationProvider,
      Provider<DataRepository> repositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public CreateConsultationDutyViewModel get() {
    // Every call builds a new view model, fetching the application first and the repository
    // second.
    return newInstance(applicationProvider.get(), repositoryProvider.get());
  }

  public static CreateConsultationDutyViewModel_Factory create(
      Provider<PSApplication> applicationProvider, Provider<DataRepository> repositoryProvider) {
    return new CreateConsultationDutyViewModel_Factory(applicationProvider, repositoryProvider);
  }

  public static CreateConsultationDutyViewModel newInstance(PSApplication application,
      DataRepository repository) {
    return new CreateConsultationDutyViewModel(application, repository);
  }
}
