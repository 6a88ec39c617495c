/*
 * Wires the application's object graph: initialize turns the two modules into a chain of
 * providers, from the application and network builders through the three service interfaces to the
 * data repository and each view model. The network builders and services are wrapped in
 * DoubleCheck, so each is created once and shared for the component's lifetime, while repository
 * providers build anew on each request. Each inject method fills one screen with either a new
 * DataRepository or a new AppViewModelFactory holding the view-model providers. Instances come
 * from Builder, which requires an AndroidModule and defaults the NetworkModule.
 */
package ru.zalmevia.mobile.patient.di;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import ru.zalmevia.mobile.patient.ActivityRequestList;
import ru.zalmevia.mobile.patient.ActivityRequestList_MembersInjector;
import ru.zalmevia.mobile.patient.PSApplication;
import ru.zalmevia.mobile.patient.api.newApi.ApiService;
import ru.zalmevia.mobile.patient.api.newApi.LegacyApiService;
import ru.zalmevia.mobile.patient.consultationpayment.ConsultationPaymentActivity;
import ru.zalmevia.mobile.patient.consultationpayment.ConsultationPaymentActivity_MembersInjector;
import ru.zalmevia.mobile.patient.consultationpayment.ConsultationPaymentViewModel;
import ru.zalmevia.mobile.patient.consultationpayment.ConsultationPaymentViewModel_Factory;
import ru.zalmevia.mobile.patient.createconsultationduty.CreateConsultationDutyActivity;
import ru.zalmevia.mobile.patient.createconsultationduty.CreateConsultationDutyActivity_MembersInjector;
import ru.zalmevia.mobile.patient.createconsultationduty.CreateConsultationDutyViewModel;
import ru.zalmevia.mobile.patient.createconsultationduty.CreateConsultationDutyViewModel_Factory;
import ru.zalmevia.mobile.patient.createrequest.CreateConsultationViewModel;
import ru.zalmevia.mobile.patient.createrequest.CreateConsultationViewModel_Factory;
import ru.zalmevia.mobile.patient.createrequest.CreateRequestActivity;
import ru.zalmevia.mobile.patient.createrequest.CreateRequestActivity_MembersInjector;
import ru.zalmevia.mobile.patient.data.network.WebRTCService;
import ru.zalmevia.mobile.patient.data.repository.DataRepository;
import ru.zalmevia.mobile.patient.data.repository.DataRepository_Factory;
import ru.zalmevia.mobile.patient.di.module.AndroidModule;
import ru.zalmevia.mobile.patient.di.module.AndroidModule_ProvideApplicationFactory;
import ru.zalmevia.mobile.patient.di.module.NetworkModule;
import ru.zalmevia.mobile.patient.di.module.NetworkModule_ProvideApiServiceFactory;
import ru.zalmevia.mobile.patient.di.module.NetworkModule_ProvideLegacyApiServiceFactory;
import ru.zalmevia.mobile.patient.di.module.NetworkModule_ProvideOkHttpClientBuilderFactory;
import ru.zalmevia.mobile.patient.di.module.NetworkModule_ProvideRetrofitBuilderFactory;
import ru.zalmevia.mobile.patient.di.module.NetworkModule_ProvideWebRTCServiceFactory;
import ru.zalmevia.mobile.patient.doctorlist.telemedcenter.TelemedCenterActivity;
import ru.zalmevia.mobile.patient.doctorlist.telemedcenter.TelemedCenterActivity_MembersInjector;
import ru.zalmevia.mobile.patient.doctorlist.telemedcenter.TelemedCenterViewModel;
import ru.zalmevia.mobile.patient.doctorlist.telemedcenter.TelemedCenterViewModel_Factory;
import ru.zalmevia.mobile.patient.doctorprofile.DoctorProfileActivity;
import ru.zalmevia.mobile.patient.doctorprofile.DoctorProfileActivity_MembersInjector;
import ru.zalmevia.mobile.patient.login.EsiaAuthActivity;
import ru.zalmevia.mobile.patient.login.EsiaAuthActivity_MembersInjector;
import ru.zalmevia.mobile.patient.payment.PaymentCardListActivity;
import ru.zalmevia.mobile.patient.payment.PaymentCardListActivity_MembersInjector;
import ru.zalmevia.mobile.patient.payment.PaymentCardListViewModel;
import ru.zalmevia.mobile.patient.payment.PaymentCardListViewModel_Factory;
import ru.zalmevia.mobile.patient.protocol.ProtocolFragment;
import ru.zalmevia.mobile.patient.protocol.ProtocolFragment_MembersInjector;
import ru.zalmevia.mobile.patient.protocol.ProtocolViewModel;
import ru.zalmevia.mobile.patient.protocol.ProtocolViewModel_Factory;
import ru.zalmevia.mobile.patient.requestinformation.RequestInformationLegacyViewModel;
import ru.zalmevia.mobile.patient.requestinformation.RequestInformationLegacyViewModel_Factory;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments.FragmentRequestRedesign;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments.FragmentRequestRedesign_MembersInjector;
import ru.zalmevia.mobile.patient.ui.common.AppViewModelFactory;
import ru.zalmevia.mobile.patient.ui.consultationlist.ConsultationListActivity;
import ru.zalmevia.mobile.patient.ui.consultationlist.ConsultationListFragment;
import ru.zalmevia.mobile.patient.ui.consultationlist.ConsultationListFragment_MembersInjector;
import ru.zalmevia.mobile.patient.ui.consultationrating.ConsultationRatingBottomSheetDialog;
import ru.zalmevia.mobile.patient.ui.consultationrating.ConsultationRatingBottomSheetDialog_MembersInjector;
import ru.zalmevia.mobile.patient.ui.consultationrating.ConsultationRatingViewModel;
import ru.zalmevia.mobile.patient.ui.consultationrating.ConsultationRatingViewModel_Factory;

@SuppressWarnings("unchecked")
public final class DaggerApplicationComponent implements ApplicationComponent {
  /**
   * Not wrapped in DoubleCheck, so each get calls the module's provide method again.
   */
  private Provider<PSApplication> provideApplicationProvider;

  /**
   * This and the next four are cached by DoubleCheck: the first get creates the value, later gets
   * return that same instance.
   */
  private Provider<OkHttpClient.Builder> provideOkHttpClientBuilderProvider;

  private Provider<Retrofit.Builder> provideRetrofitBuilderProvider;

  private Provider<ApiService> provideApiServiceProvider;

  private Provider<LegacyApiService> provideLegacyApiServiceProvider;

  private Provider<WebRTCService> provideWebRTCServiceProvider;

  /**
   * Uncached: every get builds a new DataRepository, though the services it receives are the
   * shared cached ones.
   */
  private Provider<DataRepository> dataRepositoryProvider;

  /**
   * View-model providers are built from the application and repository providers without
   * DoubleCheck, so no caching is added at this level.
   */
  private Provider<ProtocolViewModel> protocolViewModelProvider;

  private Provider<PaymentCardListViewModel> paymentCardListViewModelProvider;

  private Provider<RequestInformationLegacyViewModel> requestInformationLegacyViewModelProvider;

  private Provider<ConsultationPaymentViewModel> consultationPaymentViewModelProvider;

  private Provider<CreateConsultationDutyViewModel> createConsultationDutyViewModelProvider;

  private Provider<CreateConsultationViewModel> createConsultationViewModelProvider;

  private Provider<ConsultationRatingViewModel> consultationRatingViewModelProvider;

  private Provider<TelemedCenterViewModel> telemedCenterViewModelProvider;

  /**
   * Reachable only through Builder.build, which ensures both modules are non-null before
   * initialize runs.
   */
  private DaggerApplicationComponent(AndroidModule androidModuleParam, NetworkModule networkModuleParam) {

    initialize(androidModuleParam, networkModuleParam);

  }

  /**
   * Call androidModule before build; networkModule is optional.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builds the repository directly rather than through dataRepositoryProvider; the outcome is the
   * same, a new repository per call over the cached services.
   */
  private DataRepository getDataRepository() {
    return new DataRepository(
        provideApiServiceProvider.get(),
        provideLegacyApiServiceProvider.get(),
        provideWebRTCServiceProvider.get());
  }

  /**
   * A new factory per injection, but it receives providers rather than view models, so no view
   * model is built here; view models exist only once something calls get on these providers.
   */
  private AppViewModelFactory getAppViewModelFactory() {
    return new AppViewModelFactory(
        protocolViewModelProvider,
        paymentCardListViewModelProvider,
        requestInformationLegacyViewModelProvider,
        consultationPaymentViewModelProvider,
        createConsultationDutyViewModelProvider,
        createConsultationViewModelProvider,
        consultationRatingViewModelProvider,
        telemedCenterViewModelProvider);
  }

  @SuppressWarnings("unchecked")
  private void initialize(final AndroidModule androidModuleParam, final NetworkModule networkModuleParam) {

    // Order matters: each factory stores the providers passed to it, so every provider must be
    // assigned before a later line hands it on; moving a line up would pass a still-null field.
    this.provideApplicationProvider = AndroidModule_ProvideApplicationFactory.create(androidModuleParam);

    // The client builder needs the application provider; the Retrofit builder needs only the
    // module.
    this.provideOkHttpClientBuilderProvider = DoubleCheck.provider(NetworkModule_ProvideOkHttpClientBuilderFactory.create(networkModuleParam, provideApplicationProvider));

    this.provideRetrofitBuilderProvider = DoubleCheck.provider(NetworkModule_ProvideRetrofitBuilderFactory.create(networkModuleParam));

    // The three service providers receive the same cached builder providers, so all of them get
    // the very same OkHttpClient.Builder and Retrofit.Builder objects.
    this.provideApiServiceProvider = DoubleCheck.provider(NetworkModule_ProvideApiServiceFactory.create(networkModuleParam, provideOkHttpClientBuilderProvider, provideRetrofitBuilderProvider));

    // Legacy and WebRTC services are built the same way; each service provider is cached
    // separately, so each service is created once.
    this.provideLegacyApiServiceProvider = DoubleCheck.provider(NetworkModule_ProvideLegacyApiServiceFactory.create(networkModuleParam, provideOkHttpClientBuilderProvider, provideRetrofitBuilderProvider));

    this.provideWebRTCServiceProvider = DoubleCheck.provider(NetworkModule_ProvideWebRTCServiceFactory.create(networkModuleParam, provideOkHttpClientBuilderProvider, provideRetrofitBuilderProvider));

    // Not wrapped, matching getDataRepository: each consumer gets its own repository.
    this.dataRepositoryProvider = DataRepository_Factory.create(provideApiServiceProvider, provideLegacyApiServiceProvider, provideWebRTCServiceProvider);

    // Each view-model factory takes the application and repository providers; the order among
    // these eight lines does not matter, since they depend only on lines above.
    this.protocolViewModelProvider = ProtocolViewModel_Factory.create(provideApplicationProvider, dataRepositoryProvider);

    this.paymentCardListViewModelProvider = PaymentCardListViewModel_Factory.create(provideApplicationProvider, dataRepositoryProvider);

    this.requestInformationLegacyViewModelProvider = RequestInformationLegacyViewModel_Factory.create(provideApplicationProvider, dataRepositoryProvider);

    this.consultationPaymentViewModelProvider = ConsultationPaymentViewModel_Factory.create(provideApplicationProvider, dataRepositoryProvider);

    this.createConsultationDutyViewModelProvider = CreateConsultationDutyViewModel_Factory.create(provideApplicationProvider, dataRepositoryProvider);

    this.createConsultationViewModelProvider = CreateConsultationViewModel_Factory.create(provideApplicationProvider, dataRepositoryProvider);

    this.consultationRatingViewModelProvider = ConsultationRatingViewModel_Factory.create(provideApplicationProvider, dataRepositoryProvider);

    this.telemedCenterViewModelProvider = TelemedCenterViewModel_Factory.create(provideApplicationProvider, dataRepositoryProvider);

  }

  /**
   * Each inject method delegates to a private helper that sets members on the target and returns
   * it; the returned value is not used.
   */
  @Override
  public void inject(DoctorProfileActivity activity) {
    injectDoctorProfileActivity(activity);
  }

  @Override
  public void inject(PaymentCardListActivity activity) {
    injectPaymentCardListActivity(activity);
  }

  @Override
  public void inject(ProtocolFragment fragment) {
    injectProtocolFragment(fragment);
  }

  @Override
  public void inject(FragmentRequestRedesign fragment) {
    injectFragmentRequestRedesign(fragment);
  }

  @Override
  public void inject(ConsultationPaymentActivity activity) {
    injectConsultationPaymentActivity(activity);
  }

  @Override
  public void inject(CreateConsultationDutyActivity activity) {
    injectCreateConsultationDutyActivity(activity);
  }

  @Override
  public void inject(ActivityRequestList activity) {
    injectActivityRequestList(activity);
  }

  @Override
  public void inject(ConsultationListFragment fragment) {
    injectConsultationListFragment(fragment);
  }

  @Override
  public void inject(CreateRequestActivity activity) {
    injectCreateRequestActivity(activity);
  }

  @Override
  public void inject(ConsultationRatingBottomSheetDialog dialog) {
    injectConsultationRatingBottomSheetDialog(dialog);
  }

  @Override
  public void inject(EsiaAuthActivity activity) {
    injectEsiaAuthActivity(activity);
  }

  @Override
  public void inject(TelemedCenterActivity activity) {
    injectTelemedCenterActivity(activity);
  }

  /**
   * Performs no injection: the activity receives nothing from this component.
   */
  @Override
  public void inject(ConsultationListActivity activity) {
  }

  /**
   * The repository targets (this one, ActivityRequestList, ConsultationListFragment and
   * EsiaAuthActivity) each get a fresh DataRepository per inject call.
   */
  private DoctorProfileActivity injectDoctorProfileActivity(DoctorProfileActivity instance) {
    DoctorProfileActivity_MembersInjector.injectRepository(instance, getDataRepository());
    return instance;
  }

  /**
   * The remaining targets each get a fresh AppViewModelFactory per inject call, all sharing the
   * same view-model providers.
   */
  private PaymentCardListActivity injectPaymentCardListActivity(PaymentCardListActivity instance) {
    PaymentCardListActivity_MembersInjector.injectViewModelFactory(instance, getAppViewModelFactory());
    return instance;
  }

  private ProtocolFragment injectProtocolFragment(ProtocolFragment instance) {
    ProtocolFragment_MembersInjector.injectViewModelFactory(instance, getAppViewModelFactory());
    return instance;
  }

  private FragmentRequestRedesign injectFragmentRequestRedesign(FragmentRequestRedesign instance) {
    FragmentRequestRedesign_MembersInjector.injectViewModelFactory(instance, getAppViewModelFactory());
    return instance;
  }

  private ConsultationPaymentActivity injectConsultationPaymentActivity(ConsultationPaymentActivity instance) {
    ConsultationPaymentActivity_MembersInjector.injectViewModelFactory(instance, getAppViewModelFactory());
    return instance;
  }

  private CreateConsultationDutyActivity injectCreateConsultationDutyActivity(CreateConsultationDutyActivity instance) {
    CreateConsultationDutyActivity_MembersInjector.injectViewModelFactory(instance, getAppViewModelFactory());
    return instance;
  }

  private ActivityRequestList injectActivityRequestList(ActivityRequestList instance) {
    ActivityRequestList_MembersInjector.injectRepository(instance, getDataRepository());
    return instance;
  }

  private ConsultationListFragment injectConsultationListFragment(ConsultationListFragment instance) {
    ConsultationListFragment_MembersInjector.injectRepository(instance, getDataRepository());
    return instance;
  }

  private CreateRequestActivity injectCreateRequestActivity(CreateRequestActivity instance) {
    CreateRequestActivity_MembersInjector.injectViewModelFactory(instance, getAppViewModelFactory());
    return instance;
  }

  private ConsultationRatingBottomSheetDialog injectConsultationRatingBottomSheetDialog(
      ConsultationRatingBottomSheetDialog instance) {
    ConsultationRatingBottomSheetDialog_MembersInjector.injectViewModelFactory(instance, getAppViewModelFactory());
    return instance;
  }

  private EsiaAuthActivity injectEsiaAuthActivity(EsiaAuthActivity instance) {
    EsiaAuthActivity_MembersInjector.injectRepository(instance, getDataRepository());
    return instance;
  }

  private TelemedCenterActivity injectTelemedCenterActivity(TelemedCenterActivity instance) {
    TelemedCenterActivity_MembersInjector.injectViewModelFactory(instance, getAppViewModelFactory());
    return instance;
  }

  /**
   * Collects the modules before build; the setters may be called in any order and repeated, with
   * the last value kept.
   */
  public static final class Builder {
    private AndroidModule androidModule;

    private NetworkModule networkModule;

    private Builder() {
    }

    public Builder androidModule(AndroidModule androidModuleParam) {
      // checkNotNull rejects a null module at once with a NullPointerException instead of leaving
      // the field unset.
      this.androidModule = Preconditions.checkNotNull(androidModuleParam);
      return this;
    }

    public Builder networkModule(NetworkModule networkModuleParam) {
      this.networkModule = Preconditions.checkNotNull(networkModuleParam);
      return this;
    }

    /**
     * Without an AndroidModule, build fails with the message
     * "ru.zalmevia.mobile.patient.di.module.AndroidModule must be set".
     */
    public ApplicationComponent build() {
      if (androidModule == null) {
        throw new IllegalStateException(AndroidModule.class.getCanonicalName() + " must be set");
      }
      // A missing NetworkModule is replaced by one made with its no-argument constructor, so
      // callers may skip networkModule entirely.
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      return new DaggerApplicationComponent(androidModule, networkModule);
    }
  }
}
