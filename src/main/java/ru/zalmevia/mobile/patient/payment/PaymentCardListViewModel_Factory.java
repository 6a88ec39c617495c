/*
 * Dagger factory that builds PaymentCardListViewModel from an application provider and a
 * repository provider. get resolves both providers at call time and passes the results to
 * newInstance, so each call yields a new view model. create and newInstance are static entry
 * points for wiring code that holds providers or ready values.
 */
package ru.zalmevia.mobile.patient.payment;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.zalmevia.mobile.patient.PSApplication;
import ru.zalmevia.mobile.patient.data.repository.DataRepository;

public final class PaymentCardListViewModel_Factory implements Factory<PaymentCardListViewModel> {
  private final Provider<PSApplication> applicationProvider;

  private final Provider<DataRepository> repositoryProvider;

  public PaymentCardListViewModel_Factory(Provider<PSApplication> applicationProvider,
      Provider<DataRepository> repositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public PaymentCardListViewModel get() {
    return newInstance(applicationProvider.get(), repositoryProvider.get());
  }

  public static PaymentCardListViewModel_Factory create(
      Provider<PSApplication> applicationProvider,
      Provider<DataRepository> repositoryProvider) {
    return new PaymentCardListViewModel_Factory(applicationProvider, repositoryProvider);
  }

  /**
   * Takes already-resolved values and bypasses the providers.
   */
  public static PaymentCardListViewModel newInstance(PSApplication application,
      DataRepository repository) {
    return new PaymentCardListViewModel(application, repository);
  }
}
