/*
 * Injects a view-model factory into ConsultationRatingBottomSheetDialog for Dagger. injectMembers
 * takes one AppViewModelFactory from the held provider and passes it to the static
 * injectViewModelFactory, which assigns the dialog's viewModelFactory field directly. The field
 * stays unset until injection runs, so the dialog must be injected before it reads the factory.
 */
package ru.zalmevia.mobile.patient.ui.consultationrating;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.zalmevia.mobile.patient.ui.common.AppViewModelFactory;

public final class ConsultationRatingBottomSheetDialog_MembersInjector implements MembersInjector<ConsultationRatingBottomSheetDialog> {
  private final Provider<AppViewModelFactory> viewModelFactoryProvider;

  public ConsultationRatingBottomSheetDialog_MembersInjector(
      Provider<AppViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<ConsultationRatingBottomSheetDialog> create(
      Provider<AppViewModelFactory> viewModelFactoryProvider) {
    return new ConsultationRatingBottomSheetDialog_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(ConsultationRatingBottomSheetDialog instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(ConsultationRatingBottomSheetDialog instance,
      AppViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
