/*
 * Supplies Resources for injection by calling provideResources on the stored AndroidModule; get()
 * and the static provideResources take the same path.
 */
package ru.zalmevia.mobile.patient.di.module;

import android.content.res.Resources;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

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

  public static Resources provideResources(AndroidModule instance) {
    // A null result from the module throws NullPointerException with this message, so callers
    // never receive null.
    return Preconditions.checkNotNull(instance.provideResources(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
