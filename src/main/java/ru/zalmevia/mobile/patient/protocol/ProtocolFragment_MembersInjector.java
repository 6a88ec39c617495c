/*
 * Sets a ProtocolFragment's viewModelFactory field from a provider: injectMembers asks the
 * provider for a factory on each call and hands it to the static injectViewModelFactory, which can
 * also be called directly with a ready factory.
 */
package ru.zalmevia.mobile.patient.protocol;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.zalmevia.mobile.patient.ui.common.AppViewModelFactory;

public final class ProtocolFragment_MembersInjector implements MembersInjector<ProtocolFragment> {
  private final Provider<AppViewModelFactory> viewModelFactoryProvider;

  public ProtocolFragment_MembersInjector(Provider<AppViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<ProtocolFragment> create(
      Provider<AppViewModelFactory> viewModelFactoryProvider) {
    return new ProtocolFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(ProtocolFragment instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(
      ProtocolFragment instance, AppViewModelFactory viewModelFactory) {
    // Writes the field directly, so the field must stay non-private and visible from this package.
    instance.viewModelFactory = viewModelFactory;
  }
}
