/*
 * Implements Repository by forwarding each call to the API service object obtained from ApiFactory
 * and returning that service's RxJava stream, either unchanged or with scheduling attached.
 * Methods that return Observable, and the three city and clinic lookups that return Single, hand
 * the stream back as is, so the subscriber decides which threads the request and the result use.
 * The other Single methods subscribe on the IO scheduler and observe on the Android main thread. A
 * few calls add values of their own: the doctor-list calls add the client type from PSApplication
 * and the fixed page limit LIMIT_DOCTOR_LIST, and the favorite toggle wraps its id in a request
 * object.
 */
package ru.zalmevia.mobile.patient.api.newApi.repository;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;

import ru.zalmevia.mobile.patient.PSApplication;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation.CreateConsultationOnDutyRequest;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation.CreateConsultationRequest;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Payment.CreateContractRequest;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.doctorprofile.DoctorProfileFavoriteRequest;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.payturepayment.PaymentCardRemoveRequest;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.payturepayment.PaymentInitRequest;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.payturepayment.PaymentPayByCardRequest;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.CreateConsultationResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment.PaymentPromoCodeResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DeleteProfileModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.calendar_cycle.anketa.CycleAnketaQuestionModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.cities.CityModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.clinics.ClinicModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctorprofile.DoctorProfileResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctors.ClinicDoctorListResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctors.DoctorListResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctorschedule.DoctorScheduleResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.employer.EmployerModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.main_event.LastEventAndPromocodeModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.PaymentInitResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.cards.PaymentCardsResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.requestprice.PaymentRequestPriceResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.policy.InsuranceCompanyModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.policy.InsuranceProgramModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.policy.PolicyModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.promotionbanners.PromotionBannersResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.protocol.ProtocolResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.specializations.SpecializationsResponse;
import ru.zalmevia.mobile.patient.api.newApi.ApiFactory;

/**
 * Holds no fields, so instances share no state. Each method asks ApiFactory for the service at
 * call time, and nothing is cached here between calls.
 */
public class DefaultRepository implements Repository {
    @Override
    public Observable<CreateConsultationResponse> createConsultation(CreateConsultationRequest model) {
        return ApiFactory.getApiService().createConsultation(model);
    }

    @Override
    public Observable<ResponseBody> createConsultationOnDuty(CreateConsultationOnDutyRequest model) {
        return ApiFactory.getApiService().createConsultationOnDuty(model);
    }

    @Override
    public Observable<SpecializationsResponse> getSpecializationList(Integer acceptsConsiliums,
                                                                     String query) {
        return ApiFactory.getApiService().getSpecializationList(acceptsConsiliums, query);
    }


    /**
     * Arguments are forwarded by position. After gender and the two age bounds, the service
     * receives the client type read from PSApplication at call time, then skip and talkCount in
     * that order, then LIMIT_DOCTOR_LIST, which is 20. Null filter values pass through unchanged.
     */
    @Override
    public Observable<DoctorListResponse> getDoctorList(String search, Boolean isFavorite,
                                                        Long specializationId,
                                                        Integer gender, Integer minAge,
                                                        Integer maxAge,
                                                        Integer skip, Integer talkCount) {
        return ApiFactory.getApiService().getDoctorList(search, isFavorite,
                specializationId, gender, minAge, maxAge, PSApplication.getInstance().getClientType(), skip, talkCount, LIMIT_DOCTOR_LIST);
    }

    /**
     * Forwards clinicId and searchText, then null in the service's third slot, then skip, take and
     * specializationId. After those come the client type from PSApplication, gender, ageRange and
     * finally LIMIT_DOCTOR_LIST. The argument order differs from this method's own parameter
     * order, so any change to the service signature must be matched here slot by slot.
     */
    @Override
    public Observable<ClinicDoctorListResponse> getDoctorListByClinic(String clinicId,
                                                                      String searchText,
                                                                      Integer skip, Integer take,
                                                                      Integer specializationId,
                                                                      Integer gender,
                                                                      Integer ageRange) {
        return ApiFactory.getApiService().getDoctorListByClinic(clinicId, searchText, null, skip,
                take, specializationId, PSApplication.getInstance().getClientType(), gender, ageRange, LIMIT_DOCTOR_LIST);
    }

    @Override
    public Observable<DoctorScheduleResponse> getDoctorSchedule(Long id) {
        return ApiFactory.getApiService().getDoctorSchedule(id);
    }

    @Override
    public Observable<DoctorProfileResponse> getDoctorProfile(Long id) {
        return ApiFactory.getApiService().getDoctorProfile(id);
    }

    /**
     * The service receives a DoctorProfileFavoriteRequest built from the id rather than the bare
     * id. The Void Response carries only status and headers, so the caller reads success from the
     * response code.
     */
    @Override
    public Observable<Response<Void>> toggleDoctorFavorite(Long id) {
        return ApiFactory.getApiService().toggleDoctorFavorite(new DoctorProfileFavoriteRequest(id));
    }

    /**
     * subscribeOn(Schedulers.io()) moves the request off the subscribing thread.
     * observeOn(AndroidSchedulers.mainThread()) delivers success and error there, so callbacks can
     * touch views. The same pair is applied on each Single below except the city and clinic
     * lookups at the end.
     */
    @Override
    public Single<Response<Void>> savePubnubMessage(RequestBody body) {
        return ApiFactory.getApiService().savePubnubMessage(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Keeping the retrofit2.Response wrapper lets the subscriber check the HTTP status and error
     * body before it reads the list.
     */
    @Override
    public Single<Response<List<PolicyModel>>> getPolicies() {
        return ApiFactory.getApiService().getPolicies()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Single<Response<Void>> activatePolicy(RequestBody body) {
        return ApiFactory.getApiService().activatePolicy(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Single<Response<List<InsuranceProgramModel>>> getInsurancePrograms(Long id) {
        return ApiFactory.getApiService().getInsurancePrograms(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits the list itself, with no Response wrapper, so no status code reaches the subscriber.
     */
    @Override
    public Single<List<InsuranceCompanyModel>> getInsuranceCompanies() {
        return ApiFactory.getApiService().getInsuranceCompanies()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * companyId and type go to the service in that order; the interface names the same two
     * parameters id and code.
     */
    @Override
    public Single<Long> getInsuranceCompaniesSubprogram(Long companyId, String type) {
        return ApiFactory.getApiService().getInsuranceCompaniesSubprogram(companyId, type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Single<Response<DeleteProfileModel>> deleteProfile(RequestBody requestBody) {
        return ApiFactory.getApiService().deleteProfile(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Single<Response<LastEventAndPromocodeModel>> getLastEventAndPromocode() {
        return ApiFactory.getApiService().getLastEventAndPromocode()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<PromotionBannersResponse> getPromotionBanners(List<Integer> userGroups, List<Integer> excludedIds) {
        return ApiFactory.getApiService().getPromotionBanners(userGroups, excludedIds);
    }

    /**
     * The primitive long means a null id cannot reach this method; unboxing would fail at the
     * caller first.
     */
    @Override
    public Single<Response<List<CycleAnketaQuestionModel>>> getCycleAnketaQuestions(long consultationId) {
        return ApiFactory.getApiService().getCycleAnketaQuestions(consultationId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Single<Response<Void>> answerQuestion(RequestBody anketa) {
        return ApiFactory.getApiService().answerQuestion(anketa)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The only method here that uses ApiFactory.getApiServiceSocketUrl() instead of
     * getApiService(), so this log goes through the service built by that factory method.
     */
    @Override
    public Single<Response<Void>> logFailWebRtcSocket(RequestBody model) {
        return ApiFactory.getApiServiceSocketUrl().logFailWebRtcSocket(model)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Like every Observable method in this class, it adds no schedulers. Threading is left to the
     * service stream and to whatever the subscriber sets.
     */
    @Override
    public Observable<PaymentPromoCodeResponse> promoCode(Long id, String promoCode) {
        return ApiFactory.getApiService().promoCode(id, promoCode);
    }

    /**
     * Delegates to the service's createContractLegacy. The Void Response reports the outcome only
     * through its status.
     */
    @Override
    public Observable<Response<Void>> createContract(CreateContractRequest model) {
        return ApiFactory.getApiService().createContractLegacy(model);
    }

    @Override
    public Observable<PaymentRequestPriceResponse> requestPrice(Long id) {
        return ApiFactory.getApiService().requestPrice(id);
    }

    @Override
    public Observable<PaymentCardsResponse> getPaymentCards() {
        return ApiFactory.getApiService().getPaymentCards();
    }

    @Override
    public Observable<PaymentInitResponse> initPayment(PaymentInitRequest model) {
        return ApiFactory.getApiService().initPayment(model);
    }

    /**
     * Returns the raw ResponseBody, leaving the caller to read and parse the reply and to close it
     * once done.
     */
    @Override
    public Observable<ResponseBody> payByCard(PaymentPayByCardRequest model) {
        return ApiFactory.getApiService().payByCard(model);
    }

    @Override
    public Observable<ResponseBody> removePaymentCard(PaymentCardRemoveRequest model) {
        return ApiFactory.getApiService().removePaymentCard(model);
    }

    @Override
    public Single<List<EmployerModel>> getEmployers(Long id) {
        return ApiFactory.getApiService().getEmployers(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Calls getProtocolByConsultationId, so the id passed here reaches the service as a
     * consultation id.
     */
    @Override
    public Observable<ProtocolResponse> getProtocol(Long id) {
        return ApiFactory.getApiService().getProtocolByConsultationId(id);
    }

    /**
     * Unlike most Single methods here, no schedulers are added, so the subscriber must choose
     * threads. Latitude and longitude are forwarded in that order.
     */
    @Override
    public Single<List<CityModel>> getCities(Double latitude, Double longitude) {
        return ApiFactory.getApiService().getCities(latitude, longitude);
    }

    @Override
    public Single<List<CityModel>> cityStartsFrom(String startsFrom) {
        return ApiFactory.getApiService().cityStartsFrom(startsFrom);
    }

    /**
     * All four values pass straight through, in order, with no schedulers added.
     */
    @Override
    public Single<List<ClinicModel>> getClinicsByCity(String City_id, Double latitude, Double longitude, String s) {
        return ApiFactory.getApiService().getClinicsByCity(City_id, latitude, longitude, s);
    }

}
