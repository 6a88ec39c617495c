/*
 * Assigns the viewModelFactory field of a CreateRequestActivity, implementing Dagger's
 * MembersInjector. create wraps a provider. injectMembers asks it for one factory per call and
 * passes that to injectViewModelFactory, which writes the field directly, so the field has to be
 * package-visible.
 */
package ru.zalmevia.mobile.patient.createrequest;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.zalmevia.mobile.patient.ui.common.AppViewModelFactory;

public final class CreateRequestActivity_MembersInjector implements MembersInjector<CreateRequestActivity> {
  private final Provider<AppViewModelFactory> viewModelFactoryProvider;

  public CreateRequestActivity_MembersInjector(
      Provider<AppViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<CreateRequestActivity> create(
      Provider<AppViewModelFactory> viewModelFactoryProvider) {
    return new CreateRequestActivity_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(CreateRequestActivity instance) {
    // The provider is consulted on each injection, so factory sharing follows the provider's
    // scope.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(CreateRequestActivity instance,
      AppViewModelFactory viewModelFactory) {
    // This is a plain assignment and can be called on its own with an existing factory.
    instance.viewModelFactory = viewModelFactory;
  }
}
