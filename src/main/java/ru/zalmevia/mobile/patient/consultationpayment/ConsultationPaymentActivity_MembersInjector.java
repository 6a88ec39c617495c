/*
 * Fills the viewModelFactory field of a ConsultationPaymentActivity, implementing Dagger's
 * MembersInjector. create wraps a provider. injectMembers takes one factory from that provider on
 * each call and hands it to injectViewModelFactory, which writes the field directly, so the field
 * must be reachable from this package.
 */
package ru.zalmevia.mobile.patient.consultationpayment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.zalmevia.mobile.patient.ui.common.AppViewModelFactory;

public final class ConsultationPaymentActivity_MembersInjector implements MembersInjector<ConsultationPaymentActivity> {
  private final Provider<AppViewModelFactory> viewModelFactoryProvider;

  public ConsultationPaymentActivity_MembersInjector(
      Provider<AppViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<ConsultationPaymentActivity> create(
      Provider<AppViewModelFactory> viewModelFactoryProvider) {
    return new ConsultationPaymentActivity_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(ConsultationPaymentActivity instance) {
    // The provider is asked on every injection, so whether activities share one factory depends on
    // how the provider is scoped.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(ConsultationPaymentActivity instance,
      AppViewModelFactory viewModelFactory) {
    // This is a plain field write and can also be called on its own with a ready-made factory.
    instance.viewModelFactory = viewModelFactory;
  }
}
