/*
 * Supplies the PSApplication from AndroidModule.provideApplication(), asking the module again on
 * every get(); a null result fails with a NullPointerException.
 */
package ru.zalmevia.mobile.foodfessional.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.zalmevia.mobile.patient.PSApplication;

@SuppressWarnings("unchecked")
public final class AndroidModule_ProvideApplicationFactory implements Factory<PSApplication> {
  private final AndroidModule module;

  /**
   * The component leaves this uncached, so the OkHttp builder and view model factories reach the
   * module through it whenever they need the application.
   */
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
    return Preconditions.checkNotNull(
        instance.provideApplication(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
