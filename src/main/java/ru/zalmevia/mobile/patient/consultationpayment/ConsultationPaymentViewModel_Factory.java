/*
 * Builds ConsultationPaymentViewModel instances from two providers, implementing Dagger's Factory.
 * get pulls a PSApplication and a DataRepository and passes both to newInstance, which calls the
 * constructor. create only wraps the providers, and newInstance can be called directly when both
 * arguments are already at hand.
 */
package ru.zalmevia.mobile.patient.consultationpayment;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.zalmevia.mobile.patient.PSApplication;
import ru.zalmevia.mobile.patient.data.repository.DataRepository;

public final class ConsultationPaymentViewModel_Factory implements Factory<ConsultationPaymentViewModel> {
  private final Provider<PSApplication> applicationProvider;

  private final Provider<DataRepository> repositoryProvider;

  public ConsultationPaymentViewModel_Factory(Provider<PSApplication> applicationProvider,
      Provider<DataRepository> repositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ConsultationPaymentViewModel get() {
    // Each get call yields a new view model. The application provider is queried before the
    // repository provider.
    return newInstance(applicationProvider.get(), repositoryProvider.get());
  }

  public static ConsultationPaymentViewModel_Factory create(
      Provider<PSApplication> applicationProvider, Provider<DataRepository> repositoryProvider) {
    return new ConsultationPaymentViewModel_Factory(applicationProvider, repositoryProvider);
  }

  public static ConsultationPaymentViewModel newInstance(PSApplication application,
      DataRepository repository) {
    return new ConsultationPaymentViewModel(application, repository);
  }
}
