/*
 * Retrofit interface for the legacy API base URL, served by ApiFactory's legacy service: snils
 * sign-in for a token, a consultation's chat and a companion push request, each as a Single.
 */
package ru.zalmevia.mobile.webrtc.api;

import io.reactivex.Single;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import ru.zalmevia.mobile.webrtc.models.AuthBySnilsModel;
import ru.zalmevia.mobile.webrtc.models.Chat.ChatInfo;
import ru.zalmevia.mobile.webrtc.models.TokenResponse;

@SuppressWarnings("SpellCheckingInspection")
public interface LegacyApiService {

    @POST("v1/auth/by-snils")
    Single<TokenResponse> authBySnils(@Body AuthBySnilsModel authBySnilsModel);

    @GET("v1/chat/consultation-chat/{consultationId}")
    Single<ChatInfo> getChat(@Path("consultationId") long consultationId);

    /**
     * Wrapped in Response with an empty body, so callers read only the HTTP status.
     */
    @POST("v1/push-request-companion/{requestId}")
    Single<Response<Void>> pushRequestCompanion(@Path("requestId") long requestId);

}
