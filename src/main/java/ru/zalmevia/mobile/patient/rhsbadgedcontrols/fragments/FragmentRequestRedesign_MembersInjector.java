/*
 * Fills the viewModelFactory field of a FragmentRequestRedesign from a Dagger Provider.
 * injectMembers asks the provider for a value on each call and passes it to the static
 * injectViewModelFactory, which writes the field directly, so the field must be reachable from
 * this package. create is a static factory that builds the same injector around a given provider.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.zalmevia.mobile.patient.ui.common.AppViewModelFactory;

public final class FragmentRequestRedesign_MembersInjector implements MembersInjector<FragmentRequestRedesign> {
  private final Provider<AppViewModelFactory> viewModelFactoryProvider;

  public FragmentRequestRedesign_MembersInjector(Provider<AppViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<FragmentRequestRedesign> create(
      Provider<AppViewModelFactory> viewModelFactoryProvider) {
    return new FragmentRequestRedesign_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(FragmentRequestRedesign instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(FragmentRequestRedesign instance,
      AppViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
