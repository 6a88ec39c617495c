/*
 * Sets viewModelFactory on a given TelemedCenterActivity. injectMembers takes a value from the
 * stored provider on every call and passes it to the static injectViewModelFactory, which writes
 * the field.
 */
package ru.zalmevia.mobile.patient.doctorlist.telemedcenter;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.zalmevia.mobile.patient.ui.common.AppViewModelFactory;

public final class TelemedCenterActivity_MembersInjector implements MembersInjector<TelemedCenterActivity> {
  private final Provider<AppViewModelFactory> viewModelFactoryProvider;

  public TelemedCenterActivity_MembersInjector(
      Provider<AppViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<TelemedCenterActivity> create(
      Provider<AppViewModelFactory> viewModelFactoryProvider) {
    return new TelemedCenterActivity_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(TelemedCenterActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(TelemedCenterActivity instance,
      AppViewModelFactory viewModelFactory) {
    // The direct assignment needs viewModelFactory to be non-private and reachable from this
    // package; it replaces any earlier value.
    instance.viewModelFactory = viewModelFactory;
  }
}
