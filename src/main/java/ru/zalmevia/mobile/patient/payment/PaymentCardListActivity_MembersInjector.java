/*
 * Dagger members injector that sets the activity's viewModelFactory field from a provider.
 * injectMembers takes a value from the provider on each call and hands it to the static
 * injectViewModelFactory, which callers can also use directly with a factory they already hold.
 */
package ru.zalmevia.mobile.patient.payment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.zalmevia.mobile.patient.ui.common.AppViewModelFactory;

public final class PaymentCardListActivity_MembersInjector
    implements MembersInjector<PaymentCardListActivity> {
  private final Provider<AppViewModelFactory> viewModelFactoryProvider;

  public PaymentCardListActivity_MembersInjector(
      Provider<AppViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<PaymentCardListActivity> create(
      Provider<AppViewModelFactory> viewModelFactoryProvider) {
    return new PaymentCardListActivity_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(PaymentCardListActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  /**
   * Writes the field directly, so the field must be visible to this package.
   */
  public static void injectViewModelFactory(PaymentCardListActivity instance,
      AppViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
