/*
 * Creates RequestInformationLegacyViewModel objects for dependency injection. The factory holds
 * providers for the application and the DataRepository, and each get call fetches values from both
 * and hands them to newInstance. create is a static shortcut to the constructor, and newInstance
 * lets callers build the view model from objects they already hold.
 */
package ru.zalmevia.mobile.patient.requestinformation;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.zalmevia.mobile.patient.PSApplication;
import ru.zalmevia.mobile.patient.data.repository.DataRepository;

public final class RequestInformationLegacyViewModel_Factory implements Factory<RequestInformationLegacyViewModel> {
  private final Provider<PSApplication> applicationProvider;

  private final Provider<DataRepository> repositoryProvider;

  public RequestInformationLegacyViewModel_Factory(
      Provider<PSApplication> applicationProvider,
      Provider<DataRepository> repositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public RequestInformationLegacyViewModel get() {
    return newInstance(applicationProvider.get(), repositoryProvider.get());
  }

  public static RequestInformationLegacyViewModel_Factory create(
      Provider<PSApplication> applicationProvider, Provider<DataRepository> repositoryProvider) {
    return new RequestInformationLegacyViewModel_Factory(applicationProvider, repositoryProvider);
  }

  /**
   * Performs no checks; both arguments go straight to the constructor.
   */
  public static RequestInformationLegacyViewModel newInstance(PSApplication app,
      DataRepository repository) {
    return new RequestInformationLegacyViewModel(app, repository);
  }
}
