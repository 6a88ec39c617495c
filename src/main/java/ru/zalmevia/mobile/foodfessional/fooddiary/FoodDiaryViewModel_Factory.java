/*
 * Builds FoodDiaryViewModel instances from two providers, one for the PSApplication and one for
 * the DataRepository. create() and the constructor only store the providers, so nothing is
 * resolved until get() runs. get() then resolves both providers on every call and passes the
 * results to the static newInstance, which calls the view model constructor.
 */
package ru.zalmevia.mobile.foodfessional.fooddiary;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.zalmevia.mobile.foodfessional.api.repository.DataRepository;
import ru.zalmevia.mobile.patient.PSApplication;

public final class FoodDiaryViewModel_Factory implements Factory<FoodDiaryViewModel> {
  private final Provider<PSApplication> applicationProvider;

  private final Provider<DataRepository> repositoryProvider;

  public FoodDiaryViewModel_Factory(Provider<PSApplication> applicationProvider,
      Provider<DataRepository> repositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public FoodDiaryViewModel get() {
    // The application is resolved before the repository, and every call returns a new view model.
    return newInstance(applicationProvider.get(), repositoryProvider.get());
  }

  public static FoodDiaryViewModel_Factory create(
      Provider<PSApplication> applicationProvider, Provider<DataRepository> repositoryProvider) {
    return new FoodDiaryViewModel_Factory(applicationProvider, repositoryProvider);
  }

  public static FoodDiaryViewModel newInstance(PSApplication application,
      DataRepository repository) {
    // Callers that already hold both dependencies can build the view model here without going
    // through any provider.
    return new FoodDiaryViewModel(application, repository);
  }
}
