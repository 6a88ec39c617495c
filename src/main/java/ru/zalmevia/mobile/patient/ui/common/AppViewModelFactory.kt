/*
 * Builds ViewModels for ViewModelProvider from injected providers. create matches the requested
 * class against eight supported ViewModel classes and returns whatever the matching Provider
 * gives. A class outside that list fails at runtime, so a new ViewModel needs both a constructor
 * parameter here and a branch in create.
 */
package ru.zalmevia.mobile.patient.ui.common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import javax.inject.Provider
import ru.zalmevia.mobile.patient.consultationpayment.ConsultationPaymentViewModel
import ru.zalmevia.mobile.patient.createconsultationduty.CreateConsultationDutyViewModel
import ru.zalmevia.mobile.patient.createrequest.CreateConsultationViewModel
import ru.zalmevia.mobile.patient.doctorlist.telemedcenter.TelemedCenterViewModel
import ru.zalmevia.mobile.patient.payment.PaymentCardListViewModel
import ru.zalmevia.mobile.patient.protocol.ProtocolViewModel
import ru.zalmevia.mobile.patient.requestinformation.RequestInformationLegacyViewModel
import ru.zalmevia.mobile.patient.ui.consultationrating.ConsultationRatingViewModel

/**
 * Providers are held rather than instances, so nothing is built until create asks for it. Whether
 * each get yields a fresh object depends on how the injector scopes that type.
 */
class AppViewModelFactory @Inject constructor(
    private val protocolViewModelProvider: Provider<ProtocolViewModel>,
    private val paymentCardListViewModelProvider: Provider<PaymentCardListViewModel>,
    private val requestInformationLegacyViewModel: Provider<RequestInformationLegacyViewModel>,
    private val consultationPaymentViewModelProvider: Provider<ConsultationPaymentViewModel>,
    private val createConsultationDutyViewModelProvider: Provider<CreateConsultationDutyViewModel>,
    private val createConsultationViewModelProvider: Provider<CreateConsultationViewModel>,
    private val consultationRatingViewModelProvider: Provider<ConsultationRatingViewModel>,
    private val telemedCenterViewModelProvider: Provider<TelemedCenterViewModel>
) : ViewModelProvider.Factory {

    /**
     * The cast to T holds because every branch returns the type of the class it matched.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        when (modelClass) {
            ProtocolViewModel::class.java -> protocolViewModelProvider.get()
            PaymentCardListViewModel::class.java -> paymentCardListViewModelProvider.get()
            RequestInformationLegacyViewModel::class.java -> requestInformationLegacyViewModel.get()
            ConsultationPaymentViewModel::class.java -> consultationPaymentViewModelProvider.get()
            CreateConsultationDutyViewModel::class.java -> createConsultationDutyViewModelProvider.get()
            CreateConsultationViewModel::class.java -> createConsultationViewModelProvider.get()
            ConsultationRatingViewModel::class.java -> consultationRatingViewModelProvider.get()
            TelemedCenterViewModel::class.java -> telemedCenterViewModelProvider.get()
            else -> throw RuntimeException("unsupported view model class: $modelClass")
        } as T
}
