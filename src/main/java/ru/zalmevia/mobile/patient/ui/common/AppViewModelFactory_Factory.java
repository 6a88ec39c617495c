/*
 * Builds AppViewModelFactory objects from eight view-model providers. The providers are captured
 * once, in the constructor or in create(). Each get() then hands the same eight providers, not
 * their values, to the AppViewModelFactory constructor through newInstance(). No Provider.get() is
 * called anywhere in this class, so building the factory creates no view model. Any view model is
 * made later, by whatever code inside AppViewModelFactory asks its provider.
 */
package ru.zalmevia.mobile.patient.ui.common;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.zalmevia.mobile.patient.consultationpayment.ConsultationPaymentViewModel;
import ru.zalmevia.mobile.patient.createconsultationduty.CreateConsultationDutyViewModel;
import ru.zalmevia.mobile.patient.createrequest.CreateConsultationViewModel;
import ru.zalmevia.mobile.patient.doctorlist.telemedcenter.TelemedCenterViewModel;
import ru.zalmevia.mobile.patient.payment.PaymentCardListViewModel;
import ru.zalmevia.mobile.patient.protocol.ProtocolViewModel;
import ru.zalmevia.mobile.patient.requestinformation.RequestInformationLegacyViewModel;
import ru.zalmevia.mobile.patient.ui.consultationrating.ConsultationRatingViewModel;

/**
 * Keeps one provider per view model type and acts as the source of AppViewModelFactory for an
 * injection graph.
 */
public final class AppViewModelFactory_Factory implements Factory<AppViewModelFactory> {
  /**
   * All eight provider fields are final and set only in the constructor. None is null-checked, so
   * a null provider is simply passed on to AppViewModelFactory.
   */
  private final Provider<ProtocolViewModel> protocolViewModelProvider;

  private final Provider<PaymentCardListViewModel> paymentCardListViewModelProvider;

  private final Provider<RequestInformationLegacyViewModel> requestInformationLegacyViewModelProvider;

  private final Provider<ConsultationPaymentViewModel> consultationPaymentViewModelProvider;

  private final Provider<CreateConsultationDutyViewModel> createConsultationDutyViewModelProvider;

  private final Provider<CreateConsultationViewModel> createConsultationViewModelProvider;

  private final Provider<ConsultationRatingViewModel> consultationRatingViewModelProvider;

  private final Provider<TelemedCenterViewModel> telemedCenterViewModelProvider;

  /**
   * Stores each provider as given. The parameter order is the same order that get() and
   * newInstance() use to build the factory.
   */
  public AppViewModelFactory_Factory(
      Provider<ProtocolViewModel> protocolViewModelProvider,
      Provider<PaymentCardListViewModel> paymentCardListViewModelProvider,
      Provider<RequestInformationLegacyViewModel> requestInformationLegacyViewModelProvider,
      Provider<ConsultationPaymentViewModel> consultationPaymentViewModelProvider,
      Provider<CreateConsultationDutyViewModel> createConsultationDutyViewModelProvider,
      Provider<CreateConsultationViewModel> createConsultationViewModelProvider,
      Provider<ConsultationRatingViewModel> consultationRatingViewModelProvider,
      Provider<TelemedCenterViewModel> telemedCenterViewModelProvider) {
    this.protocolViewModelProvider = protocolViewModelProvider;
    this.paymentCardListViewModelProvider = paymentCardListViewModelProvider;
    this.requestInformationLegacyViewModelProvider = requestInformationLegacyViewModelProvider;
    this.consultationPaymentViewModelProvider = consultationPaymentViewModelProvider;
    this.createConsultationDutyViewModelProvider = createConsultationDutyViewModelProvider;
    this.createConsultationViewModelProvider = createConsultationViewModelProvider;
    this.consultationRatingViewModelProvider = consultationRatingViewModelProvider;
    this.telemedCenterViewModelProvider = telemedCenterViewModelProvider;
  }

  /**
   * Returns a new AppViewModelFactory on every call, because newInstance always uses 'new' and
   * nothing is cached here. Two calls give two factory objects that share the same providers.
   */
  @Override
  public AppViewModelFactory get() {
    return newInstance(protocolViewModelProvider, paymentCardListViewModelProvider, requestInformationLegacyViewModelProvider, consultationPaymentViewModelProvider, createConsultationDutyViewModelProvider, createConsultationViewModelProvider, consultationRatingViewModelProvider, telemedCenterViewModelProvider);
  }

  /**
   * Static entry point that wraps the providers in this factory without building an
   * AppViewModelFactory yet. Building waits until get() is called.
   */
  public static AppViewModelFactory_Factory create(
      Provider<ProtocolViewModel> protocolViewModelProvider,
      Provider<PaymentCardListViewModel> paymentCardListViewModelProvider,
      Provider<RequestInformationLegacyViewModel> requestInformationLegacyViewModelProvider,
      Provider<ConsultationPaymentViewModel> consultationPaymentViewModelProvider,
      Provider<CreateConsultationDutyViewModel> createConsultationDutyViewModelProvider,
      Provider<CreateConsultationViewModel> createConsultationViewModelProvider,
      Provider<ConsultationRatingViewModel> consultationRatingViewModelProvider,
      Provider<TelemedCenterViewModel> telemedCenterViewModelProvider) {
    return new AppViewModelFactory_Factory(protocolViewModelProvider, paymentCardListViewModelProvider, requestInformationLegacyViewModelProvider, consultationPaymentViewModelProvider, createConsultationDutyViewModelProvider, createConsultationViewModelProvider, consultationRatingViewModelProvider, telemedCenterViewModelProvider);
  }

  /**
   * Lets a caller build an AppViewModelFactory directly from providers, without a factory
   * instance. Each Provider parameter has a different type argument, so the compiler rejects a
   * call that swaps two of them.
   */
  public static AppViewModelFactory newInstance(
      Provider<ProtocolViewModel> protocolViewModelProvider,
      Provider<PaymentCardListViewModel> paymentCardListViewModelProvider,
      Provider<RequestInformationLegacyViewModel> requestInformationLegacyViewModelProvider,
      Provider<ConsultationPaymentViewModel> consultationPaymentViewModelProvider,
      Provider<CreateConsultationDutyViewModel> createConsultationDutyViewModelProvider,
      Provider<CreateConsultationViewModel> createConsultationViewModelProvider,
      Provider<ConsultationRatingViewModel> consultationRatingViewModelProvider,
      Provider<TelemedCenterViewModel> telemedCenterViewModelProvider) {
    // Passes the providers themselves, so the new factory can ask each provider for a view model
    // whenever it needs one.
    return new AppViewModelFactory(protocolViewModelProvider, paymentCardListViewModelProvider, requestInformationLegacyViewModelProvider, consultationPaymentViewModelProvider, createConsultationDutyViewModelProvider, createConsultationViewModelProvider, consultationRatingViewModelProvider, telemedCenterViewModelProvider);
  }
}
