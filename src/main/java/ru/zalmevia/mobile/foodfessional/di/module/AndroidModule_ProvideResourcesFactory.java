/*
 * Supplies Resources from AndroidModule.provideResources() on each get() and rejects a null result
 * with a NullPointerException.
 */
package ru.zalmevia.mobile.foodfessional.di.module;

import android.content.res.Resources;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings("unchecked")
public final class AndroidModule_ProvideResourcesFactory implements Factory<Resources> {
  private final AndroidModule module;

  public AndroidModule_ProvideResourcesFactory(AndroidModule module) {
    this.module = module;
  }

  @Override
  public Resources get() {
    return provideResources(module);
  }

  public static AndroidModule_ProvideResourcesFactory create(AndroidModule module) {
    return new AndroidModule_ProvideResourcesFactory(module);
  }

  /**
   * Nothing here stores the result, so any caching must come from wrapping this factory, for
   * example in DoubleCheck.
   */
  public static Resources provideResources(AndroidModule instance) {
    return Preconditions.checkNotNull(
        instance.provideResources(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
