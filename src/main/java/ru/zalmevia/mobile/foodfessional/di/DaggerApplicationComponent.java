/*
 * Wires the object graph and injects FoodDiaryActivity. The Builder collects a required
 * AndroidModule and an optional NetworkModule, and the constructor passes both to initialize().
 * initialize() chains providers from the application through the OkHttp and Retrofit builders to
 * ApiService, DataRepository and FoodDiaryViewModel. inject() then gives the activity an
 * AppViewModelFactory that draws view models from the last provider in that chain.
 */
package ru.zalmevia.mobile.foodfessional.di;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import ru.zalmevia.mobile.foodfessional.api.ApiService;
import ru.zalmevia.mobile.foodfessional.api.repository.DataRepository;
import ru.zalmevia.mobile.foodfessional.api.repository.DataRepository_Factory;
import ru.zalmevia.mobile.foodfessional.common.AppViewModelFactory;
import ru.zalmevia.mobile.foodfessional.di.module.AndroidModule;
import ru.zalmevia.mobile.foodfessional.di.module.AndroidModule_ProvideApplicationFactory;
import ru.zalmevia.mobile.foodfessional.di.module.NetworkModule;
import ru.zalmevia.mobile.foodfessional.di.module.NetworkModule_ProvideApiServiceFactory;
import ru.zalmevia.mobile.foodfessional.di.module.NetworkModule_ProvideOkHttpClientBuilderFactory;
import ru.zalmevia.mobile.foodfessional.di.module.NetworkModule_ProvideRetrofitBuilderFactory;
import ru.zalmevia.mobile.foodfessional.fooddiary.FoodDiaryActivity;
import ru.zalmevia.mobile.foodfessional.fooddiary.FoodDiaryActivity_MembersInjector;
import ru.zalmevia.mobile.foodfessional.fooddiary.FoodDiaryViewModel;
import ru.zalmevia.mobile.foodfessional.fooddiary.FoodDiaryViewModel_Factory;
import ru.zalmevia.mobile.patient.PSApplication;

@SuppressWarnings("unchecked")
public final class DaggerApplicationComponent implements ApplicationComponent {
  private Provider<PSApplication> provideApplicationProvider;

  private Provider<OkHttpClient.Builder> provideOkHttpClientBuilderProvider;

  private Provider<Retrofit.Builder> provideRetrofitBuilderProvider;

  private Provider<ApiService> provideApiServiceProvider;

  private Provider<DataRepository> dataRepositoryProvider;

  private Provider<FoodDiaryViewModel> foodDiaryViewModelProvider;

  private DaggerApplicationComponent(AndroidModule androidModuleParam, NetworkModule networkModuleParam) {

    initialize(androidModuleParam, networkModuleParam);

  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * A new factory is made for each injection, but all of them share foodDiaryViewModelProvider,
   * which is not cached here.
   */
  private AppViewModelFactory getAppViewModelFactory() {
    return new AppViewModelFactory(foodDiaryViewModelProvider);
  }

  /**
   * Order matters: each provider is built from fields assigned on earlier lines, so moving a line
   * up would pass a still-null field into a factory.
   */
  private void initialize(final AndroidModule androidModuleParam, final NetworkModule networkModuleParam) {

    this.provideApplicationProvider = AndroidModule_ProvideApplicationFactory.create(androidModuleParam);

    // DoubleCheck caches the first result, so the OkHttp builder, the Retrofit builder and the
    // ApiService are each created once per component, while the application, repository and view
    // model providers are not cached.
    this.provideOkHttpClientBuilderProvider = DoubleCheck.provider(NetworkModule_ProvideOkHttpClientBuilderFactory.create(networkModuleParam , provideApplicationProvider));

    this.provideRetrofitBuilderProvider = DoubleCheck.provider(NetworkModule_ProvideRetrofitBuilderFactory.create(networkModuleParam));

    this.provideApiServiceProvider = DoubleCheck.provider(NetworkModule_ProvideApiServiceFactory.create(networkModuleParam , provideOkHttpClientBuilderProvider , provideRetrofitBuilderProvider));

    this.dataRepositoryProvider = DataRepository_Factory.create(provideApiServiceProvider);

    this.foodDiaryViewModelProvider = FoodDiaryViewModel_Factory.create(provideApplicationProvider , dataRepositoryProvider);
  }

  @Override
  public void inject(FoodDiaryActivity activity) {
    injectFoodDiaryActivity(activity);
  }

  private FoodDiaryActivity injectFoodDiaryActivity(FoodDiaryActivity instance) {
    FoodDiaryActivity_MembersInjector.injectViewModelFactory(instance, getAppViewModelFactory());
    return instance;
  }

  public static final class Builder {
    private AndroidModule androidModule;

    private NetworkModule networkModule;

    private Builder() {
    }

    public Builder androidModule(AndroidModule androidModule) {
      // A null module is rejected here at once rather than later in build().
      this.androidModule = Preconditions.checkNotNull(androidModule);
      return this;
    }

    public Builder networkModule(NetworkModule networkModule) {
      this.networkModule = Preconditions.checkNotNull(networkModule);
      return this;
    }

    public ApplicationComponent build() {
      // androidModule must be set before build(), or this throws; a missing NetworkModule is
      // instead replaced by a default instance on the next lines.
      Preconditions.checkBuilderRequirement(androidModule, AndroidModule.class);
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      return new DaggerApplicationComponent(androidModule, networkModule);
    }
  }
}
