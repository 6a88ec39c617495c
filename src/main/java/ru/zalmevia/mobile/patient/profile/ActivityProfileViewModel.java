/*
 * Deletes a user profile through the repository and reports the outcome. deleteProfile returns a
 * LiveData that gets the server's response body only on success; failures are shown as toasts
 * instead. packData builds the small JSON request body. The subscription is held in a
 * CompositeDisposable, which destroy clears when an observed lifecycle reaches ON_DESTROY, so this
 * object must be added as an observer of that lifecycle.
 */
package ru.zalmevia.mobile.patient.profile;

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

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DeleteProfileModel;
import ru.zalmevia.mobile.patient.api.newApi.repository.RepositoryProvider;

public class ActivityProfileViewModel extends AndroidViewModel  implements LifecycleObserver {
    private static final String TAG = ActivityProfileViewModel.class.getSimpleName();
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * Replaced on every deleteProfile call; the success handler reads this field when the response
     * arrives, so it posts to the LiveData created by the latest call.
     */
    private MutableLiveData<DeleteProfileModel> mData;

    public ActivityProfileViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Returns a new LiveData per call; it stays empty when the request fails, so observers never
     * see a value for errors.
     */
    LiveData<DeleteProfileModel> deleteProfile(long profileId){
        mData = new MutableLiveData<>();
        doDeleteProfile(profileId);
        return mData;
    }

    private void doDeleteProfile(long profileId){
        getCompositeDisposable().add(RepositoryProvider.provideRepository()
                .deleteProfile(packData(profileId))
                .subscribe(
                    response -> {
                        // A non-2xx code or an empty body counts as failure; the error body's JSON
                        // "message" field is shown, or a generic string if that text is not valid
                        // JSON or has no such field.
                        if (!response.isSuccessful() || response.body() == null) {
                            try {
                                if(null != response.errorBody()){
                                    JSONObject jObjError = new JSONObject(response.errorBody().string());
                                    Log.d(TAG, jObjError.toString());
                                    Toast.makeText(getApplication(),jObjError.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Log.d(TAG, e.toString());
                                Toast.makeText(getApplication(), getApplication().getString(R.string.some_error_occured), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            mData.postValue(response.body());
                        }
                 },
                    error -> {
                        // Any error signalled by the stream is reported with the no-internet text,
                        // and the LiveData gets no value.
                        Log.d(TAG, "error = " + error.getMessage());
                        Toast.makeText(getApplication(), getApplication().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }
             ));
    }

    /**
     * Wraps the id in a one-field JSON object sent as UTF-8 JSON; for id 42 the body is {"id":42}.
     */
    private RequestBody packData(long id){
        Map<String, Long> body = new ArrayMap<>();
        body.put("id",id);
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"),(new JSONObject(body)).toString());
    }

    private CompositeDisposable getCompositeDisposable(){
        return mCompositeDisposable;
    }

    /**
     * Clearing disposes the pending request so its handlers stop running after destruction, while
     * the container stays usable for later calls.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy(){
        mCompositeDisposable.clear();
    }
}
