/*
 * Builds an AppViewModelFactory and hands it the FoodDiaryViewModel provider itself rather than a
 * view model, so no view model is made until the factory asks that provider.
 */
package ru.zalmevia.mobile.foodfessional.common;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.zalmevia.mobile.foodfessional.fooddiary.FoodDiaryViewModel;

@SuppressWarnings("unchecked")
public final class AppViewModelFactory_Factory implements Factory<AppViewModelFactory> {
  private final Provider<FoodDiaryViewModel> foodDiaryViewModelProvider;

  public AppViewModelFactory_Factory(Provider<FoodDiaryViewModel> foodDiaryViewModelProvider) {
    this.foodDiaryViewModelProvider = foodDiaryViewModelProvider;
  }

  /**
   * Each call returns a fresh AppViewModelFactory, and every one of them shares the same provider.
   */
  @Override
  public AppViewModelFactory get() {
    return newInstance(foodDiaryViewModelProvider);
  }

  public static AppViewModelFactory_Factory create(
      Provider<FoodDiaryViewModel> foodDiaryViewModelProvider) {
    return new AppViewModelFactory_Factory(foodDiaryViewModelProvider);
  }

  public static AppViewModelFactory newInstance(
      Provider<FoodDiaryViewModel> foodDiaryViewModelProvider) {
    return new AppViewModelFactory(foodDiaryViewModelProvider);
  }
}
