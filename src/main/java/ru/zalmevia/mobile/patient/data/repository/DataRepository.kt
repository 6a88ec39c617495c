/*
 * Forwards each data request from the app to one of three injected network services and returns
 * that service's reactive stream with little or no change. Most calls go to apiService.
 * existSpecializations, userRequests and getTokenByEsiaAuth go to legacyApiService, and
 * logFailWebRtcSocket goes to webRTCService. Several Single methods add
 * subscribeOn(Schedulers.io()) and observeOn(AndroidSchedulers.mainThread()), so the request runs
 * on the IO pool and results arrive on the main thread; every other method leaves threading to the
 * service or to the caller. The two doctor list methods also add the client type from the
 * PSApplication singleton and a fixed page size of 20.
 */
package ru.zalmevia.mobile.patient.data.repository

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response

import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation.CreateConsultationOnDutyRequest
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation.CreateConsultationRequest
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Payment.CreateContractRequest
import ru.zalmevia.mobile.patient.api.RHSModels.Request.doctorprofile.DoctorProfileFavoriteRequest
import ru.zalmevia.mobile.patient.api.RHSModels.Request.payturepayment.PaymentCardRemoveRequest
import ru.zalmevia.mobile.patient.api.RHSModels.Request.payturepayment.PaymentInitRequest
import ru.zalmevia.mobile.patient.api.RHSModels.Request.payturepayment.PaymentPayByCardRequest
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationRequestWithProfile
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.CreateConsultationResponse
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary.DictionaryModel
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment.PaymentPromoCodeResponse
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DeleteProfileModel
import ru.zalmevia.mobile.patient.api.RHSModels.Response.agreements.Agreement
import ru.zalmevia.mobile.patient.api.RHSModels.Response.calendar_cycle.anketa.CycleAnketaQuestionModel
import ru.zalmevia.mobile.patient.api.RHSModels.Response.cities.CityModel
import ru.zalmevia.mobile.patient.api.RHSModels.Response.clinics.ClinicModel
import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctorprofile.DoctorProfileResponse
import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctors.ClinicDoctorListResponse
import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctors.DoctorListResponse
import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctorschedule.DoctorScheduleResponse
import ru.zalmevia.mobile.patient.api.RHSModels.Response.employer.EmployerModel
import ru.zalmevia.mobile.patient.api.RHSModels.Response.main_event.LastEventAndPromocodeModel
import ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.PaymentInitResponse
import ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.cards.PaymentCardsResponse
import ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.requestprice.PaymentRequestPriceResponse
import ru.zalmevia.mobile.patient.api.RHSModels.Response.policy.InsuranceProgramModel
import ru.zalmevia.mobile.patient.api.RHSModels.Response.policy.PolicyModel
import ru.zalmevia.mobile.patient.api.RHSModels.Response.promotionbanners.PromotionBannersResponse
import ru.zalmevia.mobile.patient.api.RHSModels.Response.protocol.ProtocolResponse
import ru.zalmevia.mobile.patient.api.RHSModels.Response.specializations.SpecializationsResponse
import ru.zalmevia.mobile.patient.api.newApi.ApiService
import ru.zalmevia.mobile.patient.api.newApi.LegacyApiService
import ru.zalmevia.mobile.patient.data.network.WebRTCService
import ru.zalmevia.mobile.patient.data.network.request.CancelConsultationRequest
import ru.zalmevia.mobile.patient.data.network.request.ConsultationRatingRequest
import ru.zalmevia.mobile.patient.data.network.request.NewPayAttemptRequest
import ru.zalmevia.mobile.patient.data.network.response.payment.LastPayInfoResponse

/**
 * Wraps the remote API services used by the app.
 */

class DataRepository @Inject constructor(
    private val apiService: ApiService,
    private val legacyApiService: LegacyApiService,
    private val webRTCService: WebRTCService,
) {
    fun getFoodDiary(patientId: Long) {}

    /**
     * Returns the service's Observable unchanged, with no scheduler added, so the subscriber must
     * choose its threads.
     */
    fun createConsultation(request: CreateConsultationRequest): Observable<CreateConsultationResponse> {
        return apiService.createConsultation(request)
    }

    /**
     * Takes the same request type and returns the same response type as createConsultation, but
     * calls a separate service method, so which method the caller picks decides the endpoint.
     */
    fun createKtgConsultation(request: CreateConsultationRequest): Observable<CreateConsultationResponse> {
        return apiService.createKtgConsultation(request)
    }

    /**
     * The result is a raw ResponseBody, so any content the caller needs has to be read and parsed
     * by the caller.
     */
    fun createConsultationOnDuty(request: CreateConsultationOnDutyRequest): Observable<ResponseBody> {
        return apiService.createConsultationOnDuty(request)
    }

    fun cancelConsultation(request: CancelConsultationRequest): Observable<ResponseBody> {
        return apiService.cancelConsultation(request)
    }

    /**
     * Looks up payment information by consultation id, which is passed straight to the service.
     */
    fun getLastPayInfo(consultationId: Long): Observable<LastPayInfoResponse> {
        return apiService.getLastPayInfo(consultationId)
    }

    fun newPayAttempt(request: NewPayAttemptRequest): Observable<ResponseBody> {
        return apiService.newPayAttempt(request)
    }

    /**
     * Both filters are nullable and are forwarded as given, with no defaults filled in here.
     */
    fun getSpecializationList(filterType: Int?, search: String?): Observable<SpecializationsResponse> {
        return apiService.getSpecializationList(filterType, search)
    }

    // The last argument is the page size of the doctor list
    fun getDoctorList(
        search: String?, favorite: Boolean?, specializationId: Long?, minPrice: Int?,
        maxPrice: Int?, filterType: Int?, sortBy: Int?, offset: Int?
    ): Observable<DoctorListResponse> {
        // The client type is read from the PSApplication singleton on every call and passed
        // between filterType and sortBy. offset is forwarded exactly as the caller gave it and is
        // never derived from the page size, so the caller must advance it between pages.
        return apiService.getDoctorList(
            search, favorite, specializationId, minPrice, maxPrice, filterType,
            PSApplication.getInstance().getClientType(), sortBy, offset, 20
        )
    }

    /**
     * Unlike getDoctorList, this method has no favorite or specialization argument. The third
     * service argument is always null, so callers of this method can never set it.
     */
    fun getDoctorListByClinic(clinicId: String?, search: String?, minPrice: Int?, maxPrice: Int?, filterType: Int?, sortBy: Int?, offset: Int?): Observable<ClinicDoctorListResponse> {
        return apiService.getDoctorListByClinic(
            clinicId, search, null, minPrice, maxPrice, filterType,
            PSApplication.getInstance().getClientType(), sortBy, offset, 20
        )
    }

    /**
     * The schedule is keyed by the doctor's specialization id, not the doctor id. A null id is
     * forwarded without a check.
     */
    fun getDoctorSchedule(doctorSpecializationId: Long?): Observable<DoctorScheduleResponse> {
        return apiService.getDoctorSchedule(doctorSpecializationId)
    }

    fun getDoctorProfile(id: Long?): Observable<DoctorProfileResponse> {
        return apiService.getDoctorProfile(id)
    }

    /**
     * The id is wrapped in a DoctorProfileFavoriteRequest. The same call is used whatever the
     * current favorite state is. The Response<Void> wrapper gives the caller the HTTP status but
     * no body to parse.
     */
    fun toggleDoctorFavorite(id: Long?): Observable<Response<Void>> {
        return apiService.toggleDoctorFavorite(DoctorProfileFavoriteRequest(id))
    }

    /**
     * The IO scheduler takes the network work off the main thread, and observeOn delivers success
     * and error callbacks on the main thread, where a subscriber may update views.
     */
    fun savePubnubMessage(params: RequestBody?): Single<Response<Void>> {
        return apiService.savePubnubMessage(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Returns a retrofit2 Response, so the status code and error body stay readable. With this
     * wrapper, a non-2xx reply typically reaches onSuccess rather than onError, and callers check
     * isSuccessful.
     */
    fun getPolicies(): Single<Response<List<PolicyModel>>> {
        return apiService.getPolicies()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun activatePolicy(params: RequestBody?): Single<Response<Void>> {
        return apiService.activatePolicy(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Programs are requested per insurance company id. Threading is the same as for getPolicies.
     */
    fun getInsurancePrograms(companyId: Long): Single<Response<List<InsuranceProgramModel>>> {
        return apiService.getInsurancePrograms(companyId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The request body is built by the caller and may be null. This method does not check it.
     */
    fun deleteProfile(params: RequestBody?): Single<Response<DeleteProfileModel>> {
        return apiService.deleteProfile(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getLastEventAndPromocode(): Single<Response<LastEventAndPromocodeModel>> {
        return apiService.getLastEventAndPromocode()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Both lists are forwarded unchanged. No scheduler is applied, unlike the Single methods
     * around it.
     */
    fun getPromotionBanners(category: List<Int>, clientTypes: List<Int>): Observable<PromotionBannersResponse> {
        return apiService.getPromotionBanners(category, clientTypes)
    }

    /**
     * Questions are fetched by anketaId. answerQuestion sends a caller-built body back through the
     * same service.
     */
    fun getCycleAnketaQuestions(anketaId: Long): Single<Response<List<CycleAnketaQuestionModel>>> {
        return apiService.getCycleAnketaQuestions(anketaId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun answerQuestion(params: RequestBody?): Single<Response<Void>> {
        return apiService.answerQuestion(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * This is the only call sent through webRTCService. Unlike the other RequestBody methods, its
     * body is non-nullable.
     */
    fun logFailWebRtcSocket(params: RequestBody): Single<Response<Void>> {
        return webRTCService.logFailWebRtcSocket(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The promo code is nullable and is sent together with the doctor specialization id it is
     * checked against.
     */
    fun promoCode(doctorSpecializationId: Long, promoCode: String?): Observable<PaymentPromoCodeResponse> {
        return apiService.promoCode(doctorSpecializationId, promoCode)
    }

    fun createContract(request: CreateContractRequest): Observable<ResponseBody> {
        return apiService.createContract(request)
    }

    /**
     * Price is requested per doctor specialization id, the same key used by promoCode and
     * getDoctorSchedule.
     */
    fun requestPrice(doctorSpecializationId: Long): Observable<PaymentRequestPriceResponse> {
        return apiService.requestPrice(doctorSpecializationId)
    }

    fun getPaymentCards(): Observable<PaymentCardsResponse> {
        return apiService.getPaymentCards()
    }

    /**
     * initPayment returns a typed response. payByCard and removePaymentCard below return a raw
     * ResponseBody and accept a null request.
     */
    fun initPayment(request: PaymentInitRequest): Observable<PaymentInitResponse> {
        return apiService.initPayment(request)
    }

    fun payByCard(request: PaymentPayByCardRequest?): Observable<ResponseBody> {
        return apiService.payByCard(request)
    }

    fun removePaymentCard(request: PaymentCardRemoveRequest?): Observable<ResponseBody> {
        return apiService.removePaymentCard(request)
    }

    /**
     * This Single has no schedulers attached, unlike getEmployers, so a subscriber that needs
     * main-thread results must add observeOn itself.
     */
    fun getNotSignAgreements(patientId: Long, clinicId: String, types: Int): Single<List<Agreement>> {
        return apiService.getNotSignAgreements(patientId, clinicId, types)
    }

    /**
     * The argument order here is agreementId, clinicId, patientId, which differs from the order
     * used by getNotSignAgreements.
     */
    fun userAgreement(agreementId: Long, clinicId: String, patientId: Long): Single<Agreement> {
        return apiService.userAgreement(agreementId, clinicId, patientId)
    }

    /**
     * This is the only method returning a bare List through a Single that also applies the IO and
     * main-thread schedulers.
     */
    fun getEmployers(programId: Long?): Single<List<EmployerModel>> {
        return apiService.getEmployers(programId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The public name differs from the service method it calls, getProtocolByConsultationId. The
     * id is passed through unchanged.
     */
    fun getProtocol(consultationId: Long?): Observable<ProtocolResponse> {
        return apiService.getProtocolByConsultationId(consultationId)
    }

    /**
     * Coordinates are nullable and forwarded without validation.
     */
    fun getCities(latitude: Double?, longitude: Double?): Single<List<CityModel>> {
        return apiService.getCities(latitude, longitude)
    }

    /**
     * The name prefix is passed straight to the service and may be null.
     */
    fun cityStartsFrom(name: String?): Single<List<CityModel>> {
        return apiService.cityStartsFrom(name)
    }

    fun getClinicsByCity(
        cityId: String?,
        latitude: Double?,
        longitude: Double?,
        searchString: String?,
    ): Single<List<ClinicModel>> {
        // All four filters are optional and are forwarded in the order the service declares them.
        return apiService.getClinicsByCity(cityId, latitude, longitude, searchString)
    }

    /**
     * The call goes through legacyApiService, and lastModified is sent unchanged as a string. The
     * result keeps the retrofit2 Response wrapper, so callers can read the status code.
     */
    fun existSpecializations(lastModified: String): Observable<Response<ArrayList<DictionaryModel>>> {
        return legacyApiService.existSpecializations(lastModified)
    }

    fun userRequests(
        statusList: ArrayList<Long>,
        forDoctis: Boolean,
        isFoodFessional: Boolean
    ): Observable<List<ConsultationRequestWithProfile>> {
        // Status ids and both flags go to legacyApiService as given. The result is a plain list
        // with no Response wrapper.
        return legacyApiService.userRequests(statusList, forDoctis, isFoodFessional)
    }

    /**
     * getConsultationRating and createConsultationRating both return a raw ResponseBody, leaving
     * parsing to the caller.
     */
    fun getConsultationRating(consultationId: Long): Observable<ResponseBody> {
        return apiService.getConsultationRating(consultationId)
    }

    fun createConsultationRating(request: ConsultationRatingRequest): Observable<ResponseBody> {
        return apiService.createConsultationRating(request)
    }

    /**
     * Exchanges the two caller-supplied values through legacyApiService for a single String
     * result. No scheduler is applied.
     */
    fun getTokenByEsiaAuth(esiaToken: String, esiaUserId: String): Single<String> {
        return legacyApiService.getTokenByEsiaAuth(esiaToken, esiaUserId)
    }
}
