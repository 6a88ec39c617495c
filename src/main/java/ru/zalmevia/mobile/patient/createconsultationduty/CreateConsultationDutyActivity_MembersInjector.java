/*
 * Fills the viewModelFactory field of a CreateConsultationDutyActivity, implementing Dagger's
 * MembersInjector. create wraps a provider. injectMembers fetches one factory per call and passes
 * it to injectViewModelFactory, which assigns the field directly, so the field must be visible
 * within this package.
 */
package ru.zalmevia.mobile.patient.createconsultationduty;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.zalmevia.mobile.patient.ui.common.AppViewModelFactory;

public final class CreateConsultationDutyActivity_MembersInjector implements MembersInjector<CreateConsultationDutyActivity> {
  private final Provider<AppViewModelFactory> viewModelFactoryProvider;

  public CreateConsultationDutyActivity_MembersInjector(
      Provider<AppViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<CreateConsultationDutyActivity> create(
      Provider<AppViewModelFactory> viewModelFactoryProvider) {
    return new CreateConsultationDutyActivity_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(CreateConsultationDutyActivity instance) {
    // A fresh get on each injection means sharing a factory between activities depends on the
    // provider's scope.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(CreateConsultationDutyActivity instance,
      AppViewModelFactory viewModelFactory) {
    // This is a direct assignment, usable on its own with any factory the caller already holds.
    instance.viewModelFactory = viewModelFactory;
  }
}
