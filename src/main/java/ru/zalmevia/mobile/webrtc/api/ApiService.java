/*
 * Retrofit interface for the main API base URL; getConsultation fetches one consultation by slot
 * id as an RxJava Single.
 */
package ru.zalmevia.mobile.webrtc.api;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Path;

import ru.zalmevia.mobile.webrtc.models.Consultation.ConsultationResponse;

@SuppressWarnings("SpellCheckingInspection")
public interface ApiService {

    @GET("consultation/{slotId}")
    Single<ConsultationResponse> getConsultation(@Path("slotId") String slotId);
}
