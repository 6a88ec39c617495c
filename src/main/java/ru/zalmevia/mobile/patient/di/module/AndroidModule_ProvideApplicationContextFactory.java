/*
 * Supplies a Context for injection by calling provideApplicationContext on the AndroidModule held
 * since construction; get(), create and the static method all end in that one call.
 */
package ru.zalmevia.mobile.patient.di.module;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AndroidModule_ProvideApplicationContextFactory implements Factory<Context> {
  private final AndroidModule module;

  public AndroidModule_ProvideApplicationContextFactory(AndroidModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideApplicationContext(module);
  }

  public static AndroidModule_ProvideApplicationContextFactory create(AndroidModule module) {
    return new AndroidModule_ProvideApplicationContextFactory(module);
  }

  public static Context provideApplicationContext(AndroidModule instance) {
    // A null result from the module throws NullPointerException with this message, so callers
    // never receive null.
    return Preconditions.checkNotNull(instance.provideApplicationContext(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
