/*
 * Backend operations for authBySnils, companion push requests, consultations and chats, each
 * returning an RxJava Single; pushRequestCompanion yields the raw Retrofit Response because it
 * carries no body.
 */
package ru.zalmevia.mobile.webrtc.api.repository;

import io.reactivex.Single;

import retrofit2.Response;

import ru.zalmevia.mobile.webrtc.models.AuthBySnilsModel;
import ru.zalmevia.mobile.webrtc.models.Chat.ChatInfo;
import ru.zalmevia.mobile.webrtc.models.Consultation.ConsultationResponse;
import ru.zalmevia.mobile.webrtc.models.TokenResponse;

public interface Repository {
    Single<TokenResponse> authBySnils(AuthBySnilsModel model);

    Single<Response<Void>> pushRequestCompanion(long consultationId);

    Single<ConsultationResponse> getConsultation(String roomName);

    Single<ChatInfo> getChat(long chatId);
}
