/*
 * Fills the viewModelFactory field of an existing FoodDiaryActivity. injectMembers takes one
 * AppViewModelFactory from the stored provider on each call and passes it to the static
 * injectViewModelFactory, which writes the field directly.
 */
package ru.zalmevia.mobile.foodfessional.fooddiary;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.zalmevia.mobile.foodfessional.common.AppViewModelFactory;

public final class FoodDiaryActivity_MembersInjector implements MembersInjector<FoodDiaryActivity> {
  private final Provider<AppViewModelFactory> viewModelFactoryProvider;

  public FoodDiaryActivity_MembersInjector(Provider<AppViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<FoodDiaryActivity> create(Provider<AppViewModelFactory> viewModelFactoryProvider) {
    return new FoodDiaryActivity_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(FoodDiaryActivity instance) {
    // Each call asks the provider again, so whether activities share a factory depends on the
    // provider's own scoping.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(FoodDiaryActivity instance,
      AppViewModelFactory viewModelFactory) {
    // This is a plain field write, so the field must be non-private and visible within this
    // package.
    instance.viewModelFactory = viewModelFactory;
  }
}
