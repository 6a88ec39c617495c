/*
 * Declares the backend endpoints as a Retrofit interface, and ApiFactory turns it into proxies
 * bound to different base URLs. Each method maps one HTTP call to its verb, path, query, path and
 * body parameters. Relative paths are appended to the base URL's path. Paths starting with a slash
 * keep only the scheme and host and replace that path. Return types decide error handling. A plain
 * model type signals an error for any non-2xx status, while a Response wrapper delivers every
 * status as a normal value for the caller to check.
 */
package ru.zalmevia.mobile.patient.api.newApi;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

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
import ru.zalmevia.mobile.patient.api.RHSModels.Response.agreements.Agreement;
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
import ru.zalmevia.mobile.patient.data.network.request.CancelConsultationRequest;
import ru.zalmevia.mobile.patient.data.network.request.ConsultationRatingRequest;
import ru.zalmevia.mobile.patient.data.network.request.NewPayAttemptRequest;
import ru.zalmevia.mobile.patient.data.network.response.payment.LastPayInfoResponse;

public interface ApiService {

    @GET("doctor/specializations")
    Observable<SpecializationsResponse> getSpecializationList(@Query("FilterType") Integer filterType,
                                                              @Query("SearchString") String searchString);

    /**
     * The id is written in decimal into the path segment. A null path argument makes Retrofit
     * throw IllegalArgumentException when building the request.
     */
    @GET("doctor/profile/{doctorId}")
    Observable<DoctorProfileResponse> getDoctorProfile(@Path("doctorId") Long doctorId);

    @GET("doctor/{doctorSpecializationId}/schedule")
    Observable<DoctorScheduleResponse> getDoctorSchedule(@Path("doctorSpecializationId") Long doctorSpecializationId);

    /**
     * Every filter is a boxed type, so each one is optional. Query order follows parameter order.
     * Passing only offset 0 and limit 20 yields doctor/list?Offset=0&Limit=20.
     */
    @GET("doctor/list")
    Observable<DoctorListResponse> getDoctorList(@Query("SearchString") String searchString,
                                                 @Query("Favourite") Boolean favourite,
                                                 @Query("SpecializationId") Long specializationId,
                                                 @Query("MinPrice") Integer minPrice,
                                                 @Query("MaxPrice") Integer maxPrice,
                                                 @Query("FilterType") Integer filterType,
                                                 @Query("ClientType") Integer clientType,
                                                 @Query("SortBy") Integer sortBy,
                                                 @Query("Offset") Integer offset,
                                                 @Query("Limit") Integer limit);

    @GET("doctor/listByClinic")
    Observable<ClinicDoctorListResponse> getDoctorListByClinic(@Query("ClinicId") String clinicId,
                                                               @Query("SearchString") String searchString,
                                                               @Query("Favourite") Boolean favourite,
                                                               @Query("MinPrice") Integer minPrice,
                                                               @Query("MaxPrice") Integer maxPrice,
                                                               @Query("FilterType") Integer filterType,
                                                               @Query("ClientType") Integer clientType,
                                                               @Query("SortBy") Integer sortBy,
                                                               @Query("Offset") Integer offset,
                                                               @Query("Limit") Integer limit);

    /**
     * Response<Void> lets the caller read the status code without the stream failing on an error
     * status; any body is discarded.
     */
    @POST("doctor/favorite")
    Observable<Response<Void>> toggleDoctorFavorite(@Body DoctorProfileFavoriteRequest doctorProfileFavoriteRequest);

    @GET("payture/cards")
    Observable<PaymentCardsResponse> getPaymentCards();

    @POST("payture/init")
    Observable<PaymentInitResponse> initPayment(@Body PaymentInitRequest paymentInitRequest);

    /**
     * ResponseBody skips Gson and hands over the raw stream, which the subscriber must consume or
     * close to release the connection.
     */
    @POST("payture/pay")
    Observable<ResponseBody> payByCard(@Body PaymentPayByCardRequest paymentPayByCardRequest);

    @HTTP(method = "DELETE", path = "payture/remove-card", hasBody = true)
    Observable<ResponseBody> removePaymentCard(@Body PaymentCardRemoveRequest paymentCardRemoveRequest);

    /**
     * The leading slash means the path is resolved from the host root, not appended after the base
     * URL's path. It shares its endpoint with createContract below, but returns only the status
     * and discards the body.
     */
    @POST("/api/v1.1/payment/create-contract")
    Observable<Response<Void>> createContractLegacy(@Body CreateContractRequest createContractRequest);

    @GET("/api/v1.1/payment/request-price")
    Observable<PaymentRequestPriceResponse> requestPrice(@Query("doctorSpecializationId") Long doctorSpecializationId);

    /**
     * A POST carrying its data only in the query string, with no request body.
     */
    @POST("/api/v1.1/payment/promo-code")
    Observable<PaymentPromoCodeResponse> promoCode(@Query("DoctorSpecializationId") Long doctorSpecializationId,
                                                   @Query("PromoCode") String promoCode);

    /**
     * Shares its request type with createKtgConsultation and differs from it only in path.
     */
    @POST("Consultation/Create")
    Observable<CreateConsultationResponse> createConsultation(@Body CreateConsultationRequest createConsultationRequest);

    @POST("Consultation/CreateForDuty")
    Observable<ResponseBody> createConsultationOnDuty(@Body CreateConsultationOnDutyRequest createConsultationOnDutyRequest);

    @POST("Consultation/CreateKtg")
    Observable<CreateConsultationResponse> createKtgConsultation(@Body CreateConsultationRequest createConsultationRequest);

    /**
     * Single emits exactly one value or one error, matching a single HTTP response.
     */
    @GET("Employer/ListByProgram/{programId}")
    Single<List<EmployerModel>> getEmployers(@Path("programId") Long programId);

    /**
     * The name is percent-encoded into one path segment, so a space becomes %20 and a slash
     * becomes %2F, not a new segment.
     */
    @GET("city/startsFrom/{name}")
    Single<List<CityModel>> cityStartsFrom(@Path("name") String name);

    @GET("city/listByCoordinates")
    Single<List<CityModel>> getCities(@Query("Latitude") Double lat, @Query("Longitude") Double lon);

    @GET("clinic/listByCity")
    Single<List<ClinicModel>> getClinicsByCity(@Query("CityId") String cityId,
                                               @Query("Latitude") Double lat,
                                               @Query("Longitude") Double lon,
                                               @Query("SearchString") String name);

    /**
     * A raw RequestBody bypasses Gson, so the caller supplies both the bytes and the content type.
     */
    @PUT("anketa/answer-the-question")
    Single<Response<Void>> answerQuestion(@Body RequestBody answerRequestBody);

    @GET("ratingConsultation")
    Observable<ResponseBody> getConsultationRating(@Query("consultationId") Long consultationId);

    @POST("ratingConsultation")
    Observable<ResponseBody> createConsultationRating(@Body ConsultationRatingRequest consultationRatingRequest);

    @GET("insuranceCompanies")
    Single<List<InsuranceCompanyModel>> getInsuranceCompanies();

    /**
     * Wrapped in Response, so a non-2xx status arrives as a value whose body() is null, not as an
     * error.
     */
    @GET("insuranceCompanies/{companyId}/programs")
    Single<Response<List<InsuranceProgramModel>>> getInsurancePrograms(@Path("companyId") Long companyId);

    /**
     * Gson parses the response body as a bare JSON number into the Long.
     */
    @GET("insuranceCompanies/programs/subprogram")
    Single<Long> getInsuranceCompaniesSubprogram(@Query("programId") Long programId, @Query("policyId") String policyId);

    @GET("policy/for-person")
    Single<Response<List<PolicyModel>>> getPolicies();

    @PUT("policy/activate")
    Single<Response<Void>> activatePolicy(@Body RequestBody requestBody);

    /**
     * A primitive long cannot be null, so anketaId is always present in the query.
     */
    @GET("anketa/questions")
    Single<Response<List<CycleAnketaQuestionModel>>> getCycleAnketaQuestions(@Query("anketaId") long anketaId);

    /**
     * Each list element becomes its own repeated parameter. For example, categories [1, 2] gives
     * categories=1&categories=2, and an empty or null list adds nothing.
     */
    @GET("/api/v1/promotions/banners")
    Observable<PromotionBannersResponse> getPromotionBanners(@Query("categories") List<Integer> categories,
                                                             @Query("clientTypes") List<Integer> clientTypes);

    @POST("Admin/SavePubnubMessage")
    Single<Response<Void>> savePubnubMessage(@Body RequestBody requestBody);

    @POST("Consultation/Cancel")
    Observable<ResponseBody> cancelConsultation(@Body CancelConsultationRequest consultationRequest);


    /**
     * The single Integer is sent under the plural name types.
     */
    @GET("agreement/getNotSignAgreements")
    Single<List<Agreement>> getNotSignAgreements(@Query("patientId") Long patientId, @Query("clinicId") String clinicId, @Query("types") Integer type);

    @POST("agreement/userAgreement")
    Single<Agreement> userAgreement(@Query("agreementId") Long agreementId, @Query("clinicId") String clinicId, @Query("patientId") Long patientId);

    @POST("profile/delete")
    Single<Response<DeleteProfileModel>> deleteProfile(@Body RequestBody requestBody);

    @GET("protocol/getByConsultation")
    Observable<ProtocolResponse> getProtocolByConsultationId(@Query("consultationId") Long consultationId);

    /**
     * Same endpoint as createContractLegacy, but exposes the raw response body.
     */
    @POST("/api/v1.1/payment/create-contract")
    Observable<ResponseBody> createContract(@Body CreateContractRequest createContractRequest);

    /**
     * Absolute path. On a base URL whose path is /api/, this lands beside the relative
     * Consultation/... paths above. On a base with a different path it does not.
     */
    @POST("/api/Consultation/NewPayAttempt")
    Observable<ResponseBody> newPayAttempt(@Body NewPayAttemptRequest newPayAttemptRequest);

    @GET("/api/Consultation/LastPayInfo")
    Observable<LastPayInfoResponse> getLastPayInfo(@Query("consultationId") Long consultationId);

    /**
     * The caller builds the raw body. Only the status comes back.
     */
    @POST("log/fail")
    Single<Response<Void>> logFailWebRtcSocket(@Body RequestBody body);

    @GET("event/main-block")
    Single<Response<LastEventAndPromocodeModel>> getLastEventAndPromocode();
}
