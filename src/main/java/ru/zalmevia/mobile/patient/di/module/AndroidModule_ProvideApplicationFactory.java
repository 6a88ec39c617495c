/*
 * Supplies the PSApplication for injection by calling provideApplication on the stored
 * AndroidModule; the instance get() and the static provideApplication share that path.
 */
package ru.zalmevia.mobile.patient.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.zalmevia.mobile.patient.PSApplication;

public final class AndroidModule_ProvideApplicationFactory implements Factory<PSApplication> {
  private final AndroidModule module;

  public AndroidModule_ProvideApplicationFactory(AndroidModule module) {
    this.module = module;
  }

  @Override
  public PSApplication get() {
    return provideApplication(module);
  }

  public static AndroidModule_ProvideApplicationFactory create(AndroidModule module) {
    return new AndroidModule_ProvideApplicationFactory(module);
  }

  public static PSApplication provideApplication(AndroidModule instance) {
    // A null result from the module throws NullPointerException with this message, so callers
    // never receive null.
    return Preconditions.checkNotNull(instance.provideApplication(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
