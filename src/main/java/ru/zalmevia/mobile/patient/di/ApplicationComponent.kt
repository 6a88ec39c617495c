/*
 * Dagger component that creates the objects provided by AndroidModule and NetworkModule and
 * injects them into the listed activities, fragments and bottom sheet dialog. Each inject overload
 * fills the @Inject members of the instance passed to it, so those members can only be used after
 * that call. Because AndroidModule takes the application in its constructor, an instance of it
 * must be supplied when the component is built; NetworkModule has a no-argument constructor, so
 * Dagger can create it.
 */
package ru.zalmevia.mobile.patient.di

import dagger.Component
import javax.inject.Singleton
import ru.zalmevia.mobile.patient.ActivityRequestList
import ru.zalmevia.mobile.patient.consultationpayment.ConsultationPaymentActivity
import ru.zalmevia.mobile.patient.createconsultationduty.CreateConsultationDutyActivity
import ru.zalmevia.mobile.patient.createrequest.CreateRequestActivity
import ru.zalmevia.mobile.patient.di.module.AndroidModule
import ru.zalmevia.mobile.patient.di.module.NetworkModule
import ru.zalmevia.mobile.patient.doctorlist.telemedcenter.TelemedCenterActivity
import ru.zalmevia.mobile.patient.doctorprofile.DoctorProfileActivity
import ru.zalmevia.mobile.patient.login.EsiaAuthActivity
import ru.zalmevia.mobile.patient.payment.PaymentCardListActivity
import ru.zalmevia.mobile.patient.protocol.ProtocolFragment
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments.FragmentRequestRedesign
import ru.zalmevia.mobile.patient.ui.consultationlist.ConsultationListActivity
import ru.zalmevia.mobile.patient.ui.consultationlist.ConsultationListFragment
import ru.zalmevia.mobile.patient.ui.consultationrating.ConsultationRatingBottomSheetDialog

@Singleton
@Component(modules=[AndroidModule::class, NetworkModule::class])
interface ApplicationComponent {


    fun inject(activity: ActivityRequestList)

    fun inject(activity: ConsultationPaymentActivity)

    fun inject(activity: CreateConsultationDutyActivity)

    fun inject(activity: CreateRequestActivity)

    fun inject(activity: TelemedCenterActivity)

    fun inject(activity: DoctorProfileActivity)

    fun inject(activity: EsiaAuthActivity)

    fun inject(activity: PaymentCardListActivity)

    fun inject(fragment: ProtocolFragment)

    fun inject(fragment: FragmentRequestRedesign)

    fun inject(fragment: ConsultationListFragment)

    fun inject(fragment: ConsultationListActivity)

    fun inject(fragment: ConsultationRatingBottomSheetDialog)
}
