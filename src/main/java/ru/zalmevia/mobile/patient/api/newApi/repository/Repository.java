/*
 * Declares the calls for consultations, doctor search and profiles, insurance policies, payments,
 * questionnaires, cities and clinics, each returning an RxJava Observable or Single.
 * DefaultRepository implements every method by forwarding to the API service. RepositoryProvider
 * hands out one shared instance that setRepository can replace. Some results are wrapped in
 * retrofit2.Response so callers can read the HTTP status; others emit the parsed body alone or a
 * raw ResponseBody. The interface also holds constants shared by implementations, such as the
 * doctor-list page limit.
 */
package ru.zalmevia.mobile.patient.api.newApi.repository;

import android.os.Build;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Query;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation.CreateConsultationOnDutyRequest;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation.CreateConsultationRequest;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Payment.CreateContractRequest;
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

public interface Repository {
    /**
     * Interface fields are implicitly public static final, so these are constants shared by every
     * implementation; CLIENT_TYPE is a boxed Integer.
     */
    Integer CLIENT_TYPE = 1;
    /**
     * Computed once, when the interface is initialized, by prefixing the device's Android release
     * string with "Android ".
     */
    String OS = "Android " + Build.VERSION.RELEASE;
    /**
     * Page size that DefaultRepository sends as the last service argument of both doctor-list
     * requests.
     */
    int LIMIT_DOCTOR_LIST = 20;


    Observable<CreateConsultationResponse> createConsultation(CreateConsultationRequest model);

    Observable<ResponseBody> createConsultationOnDuty(CreateConsultationOnDutyRequest model);

    Observable<SpecializationsResponse> getSpecializationList(Integer acceptsConsiliums,
                                                              String query);

    /**
     * Filters are boxed types, so callers may pass null; DefaultRepository forwards such values
     * unchanged.
     */
    Observable<DoctorListResponse> getDoctorList(String searchText, Boolean isFavorites,
                                                 Long specializationId, Integer doctorsSex,
                                                 Integer age_from, Integer age_to,
                                                 Integer take, Integer skip);

    Observable<ClinicDoctorListResponse> getDoctorListByClinic(String clinicId, String searchText,
                                                               Integer take, Integer skip,
                                                               Integer specializationId,
                                                               Integer gender, Integer ageRange);

    Observable<DoctorScheduleResponse> getDoctorSchedule(Long id);

    Observable<DoctorProfileResponse> getDoctorProfile(Long id);

    /**
     * A Void body means the Response conveys only the status and headers.
     */
    Observable<retrofit2.Response<Void>> toggleDoctorFavorite(Long id);

    Single<retrofit2.Response<Void>> savePubnubMessage(RequestBody body);

    Single<Response<List<PolicyModel>>> getPolicies();

    /**
     * DefaultRepository forwards the RequestBody as is, so the caller builds the serialized
     * content and its media type.
     */
    Single<Response<Void>> activatePolicy(@Body RequestBody body);

    Single<Response<List<InsuranceProgramModel>>> getInsurancePrograms(Long id);

    Single<List<InsuranceCompanyModel>> getInsuranceCompanies();

    Single<Long> getInsuranceCompaniesSubprogram(Long id, String code);

    Single<Response<DeleteProfileModel>> deleteProfile(@Body RequestBody requestBody);

    Single<retrofit2.Response<LastEventAndPromocodeModel>> getLastEventAndPromocode();

    Observable<PromotionBannersResponse> getPromotionBanners(List<Integer> userGroups, List<Integer> excludedIds);

    /**
     * A primitive long, so an implementation never receives a null id.
     */
    Single<Response<List<CycleAnketaQuestionModel>>> getCycleAnketaQuestions(long id);

    Single<Response<Void>> answerQuestion(@Body RequestBody anketa);

    /**
     * DefaultRepository sends this through ApiFactory.getApiServiceSocketUrl() rather than the
     * service used by the other calls.
     */
    Single<Response<Void>> logFailWebRtcSocket(@Body RequestBody model);

    Observable<PaymentPromoCodeResponse> promoCode(Long id, String promoCode);

    Observable<Response<Void>> createContract(CreateContractRequest model);

    Observable<PaymentRequestPriceResponse> requestPrice(Long id);

    Observable<PaymentCardsResponse> getPaymentCards();

    Observable<PaymentInitResponse> initPayment(PaymentInitRequest model);

    Observable<ResponseBody> payByCard(PaymentPayByCardRequest model);

    Observable<ResponseBody> removePaymentCard(PaymentCardRemoveRequest model);

    Single<List<EmployerModel>> getEmployers(Long id);

    Observable<ProtocolResponse> getProtocol(Long id);

    /**
     * DefaultRepository treats d1 as latitude and d2 as longitude and forwards them in that order.
     */
    Single<List<CityModel>> getCities(Double d1, Double d2);

    /**
     * DefaultRepository forwards the prefix unchanged and adds no schedulers, as it does for both
     * city lookups.
     */
    Single<List<CityModel>> cityStartsFrom(String s);

    //clinics
    @GET("clinic/listByCity")
    Single<List<ClinicModel>> getClinicsByCity(@Query("CityId") String City_id,
                                               @Query("Latitude") Double latitude,
                                               @Query("Longitude") Double longitude,
                                               @Query("SearchString") String s);
}
