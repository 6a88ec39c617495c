/*
 * Retrofit interface whose methods return RxJava streams. It covers consultation requests, a token
 * exchange, avatar upload and a conditional specializations dictionary fetch.
 */
package ru.zalmevia.mobile.patient.api.newApi

import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationRequestWithProfile
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary.DictionaryModel

interface LegacyApiService {

    @GET("v2/consultation/user-requests")
    @JvmSuppressWildcards
    fun userRequests(@Query("statuses") statusList: ArrayList<Long>, @Query("forDoctis") forDoctis: Boolean, @Query("isFoodFessional") isFoodFessional: Boolean): io.reactivex.Observable<List<ConsultationRequestWithProfile>>

    /**
     * The static UserType header applies to this call only. Retrofit omits a null query value, so
     * a null esiaToken drops that parameter.
     */
    @Headers("UserType: Commercial")
    @GET("v1/esia/GetPatientToken")
    fun getTokenByEsiaAuth(@Query("esiaToken") esiaToken: String?, @Query("esiaUserId") esiaUserId: String?): Single<String>

    /**
     * Response<Void> gives the caller the HTTP status without parsing a body.
     */
    @POST("v1/profile/{doctorId}/upload-avatar")
    @Multipart
    fun uploadDoctorProfileAvatar(@Path("doctorId") doctorId: Long, @Part file: MultipartBody.Part): io.reactivex.Observable<Response<Void>>


    /**
     * The caller supplies If-Modified-Since on each call, and the Response wrapper lets it read
     * the status, such as 304, even when no list body arrives.
     */
    @GET("v1/dictionary/existspecializations")
    fun existSpecializations(@Header("If-Modified-Since") lastModification: String): Observable<Response<ArrayList<DictionaryModel>>>

}
