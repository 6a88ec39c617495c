/*
 * Implements Repository by forwarding each call to a Retrofit service from ApiFactory and adding
 * thread scheduling: the request runs on the RxJava io scheduler and the result or error is
 * delivered on the Android main thread. getConsultation uses the main API service; the other three
 * calls use the legacy one. The returned Single is cold, so nothing is sent until a caller
 * subscribes, and each subscription sends a new request.
 */
package ru.zalmevia.mobile.webrtc.api.repository;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Response;

import ru.zalmevia.mobile.webrtc.api.ApiFactory;
import ru.zalmevia.mobile.webrtc.models.AuthBySnilsModel;
import ru.zalmevia.mobile.webrtc.models.Chat.ChatInfo;
import ru.zalmevia.mobile.webrtc.models.Consultation.ConsultationResponse;
import ru.zalmevia.mobile.webrtc.models.TokenResponse;

public class DefaultRepository implements Repository {
    int mClientTypeHeader;
    String mAppVersionHeader;

    public DefaultRepository(int clientType, String appVersion) {
        mClientTypeHeader = clientType;
        mAppVersionHeader = appVersion;
    }

    @Override
    public Single<TokenResponse> authBySnils(AuthBySnilsModel model) {
        // subscribeOn moves the network call off the caller's thread, and observeOn comes last so
        // the subscriber's callbacks run on the main thread, where views may be touched.
        return ApiFactory.getLegacyApiService().authBySnils(model)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Single<Response<Void>> pushRequestCompanion(long chatId) {
        return ApiFactory.getLegacyApiService().pushRequestCompanion(chatId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Single<ConsultationResponse> getConsultation(String token) {
        return ApiFactory.getApiService().getConsultation(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Single<ChatInfo> getChat(long id) {
        return ApiFactory.getLegacyApiService().getChat(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
