/*
 * Sends a chat message to the backend as a JSON body through the repository and returns the HTTP
 * response through a LiveData. savePubnubMessage creates a fresh LiveData. doSavePubnubMessage
 * subscribes to the repository call and posts successful responses into it. A failure only logs
 * and shows a toast. Every subscription is held in one CompositeDisposable, which destroy clears
 * at ON_DESTROY when the ViewModel is registered as a lifecycle observer, so responses still
 * pending at that point are dropped.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments;

import android.app.Application;
import android.util.ArrayMap;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.newApi.repository.RepositoryProvider;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.models.SavePubnubMessageModel;

public class FragmentChatViewModel extends AndroidViewModel implements LifecycleObserver {

    private static final String TAG = FragmentChatViewModel.class.getSimpleName();
    /**
     * Holds the result for the most recent request; doSavePubnubMessage reads it once, right after
     * savePubnubMessage assigns it.
     */
    private MutableLiveData<Response<Void>> mData;

    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    public FragmentChatViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Each call replaces mData, and each call's LiveData receives the response to its own request.
     * A failed request never gives it a value.
     */
    LiveData<Response<Void>> savePubnubMessage(SavePubnubMessageModel savePubnubMessageModel) {
        mData = new MutableLiveData<>();
        doSavePubnubMessage(savePubnubMessageModel);
        return mData;
    }

    private void doSavePubnubMessage(SavePubnubMessageModel savePubnubMessageModel) {
        // Captured locally so that a later call replacing mData cannot send this request's
        // response into the newer LiveData.
        final MutableLiveData<Response<Void>> data = mData;
        getCompositeDisposable().add(RepositoryProvider.provideRepository().savePubnubMessage(packData(savePubnubMessageModel))
                .subscribe(response -> {
                    if (response.isSuccessful()) {
                        // postValue is used rather than setValue because no observeOn is applied
                        // here, so this callback may run off the main thread.
                        data.postValue(response);
                    } else {
                        try {
                            if (response.errorBody() != null) {
                                // The error body is read as JSON and its message field is shown to
                                // the user as is; a body that is not JSON or has no message field
                                // falls to the catch and shows the generic error string.
                                JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                Log.d(TAG, jsonObject.toString());
                                Toast.makeText(getApplication(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException jsonException) {
                            Log.d(TAG, jsonException.toString());
                            Toast.makeText(getApplication(), getApplication().getString(R.string.some_error_occured), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, throwable -> {
                    // Any stream error is reported to the user as no internet, whatever its actual
                    // cause.
                    Log.d(TAG, "error = " + throwable.getMessage());
                    Toast.makeText(getApplication(), getApplication().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }));
    }

    /**
     * Builds a JSON object with five keys, the model's four fields plus a fixed token, and wraps
     * it as a UTF-8 JSON request body.
     */
    private RequestBody packData(SavePubnubMessageModel savePubnubMessageModel) {
        Map<String, Object> params = new ArrayMap<>();
        params.put("token", "YOUR_API_TOKEN");
        params.put("requestId", savePubnubMessageModel.getRequestId());
        params.put("personId", savePubnubMessageModel.getPersonId());
        params.put("message", savePubnubMessageModel.getMessage());
        params.put("dateTime", savePubnubMessageModel.getDateTime());
        MediaType contentType = MediaType.parse("application/json; charset=utf-8");
        return RequestBody.create(contentType, new JSONObject(params).toString());
    }

    private CompositeDisposable getCompositeDisposable() {
        return mCompositeDisposable;
    }

    /**
     * clear rather than dispose keeps the container usable, so later calls can still add
     * subscriptions.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        mCompositeDisposable.clear();
    }

}
