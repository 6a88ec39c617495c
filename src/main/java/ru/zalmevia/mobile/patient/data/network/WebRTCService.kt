/*
 * Retrofit interface posting a raw request body to log/fail relative to BASE_URL; the Single emits
 * one Response whose body type is Void.
 */
package ru.zalmevia.mobile.patient.data.network

import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface WebRTCService {
    @POST("log/fail")
    fun logFailWebRtcSocket(@Body params: RequestBody): Single<Response<Void>>

    companion object {
        const val BASE_URL: String = "https://webrtc.telemed.example/"
    }
}
