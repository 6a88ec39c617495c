/*
 * Loads the questions of one fixed questionnaire and sends single answers to it through the shared
 * repository, handing the results to the UI as LiveData. getCycleAnketa and answerQuestion each
 * create a new MutableLiveData, store it in a field, then start a request whose subscriber posts a
 * successful response into it; failures show a toast instead of posting a value. All subscriptions
 * go into one CompositeDisposable, which destroy clears on the ON_DESTROY event of a lifecycle
 * this object observes.
 */
package ru.zalmevia.mobile.patient.cycle;

import android.app.Application;
import android.util.ArrayMap;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.calendar_cycle.anketa.CycleAnketaQuestionModel;
import ru.zalmevia.mobile.patient.api.newApi.repository.RepositoryProvider;

public class CycleAnketaViewModel extends AndroidViewModel implements LifecycleObserver {

    private static final String TAG = CycleAnketaViewModel.class.getSimpleName();

    /**
     * Used both as the questionnaire that is fetched and as anketaId in every answer body, so
     * answers go to the same questionnaire the questions came from.
     */
    private static final int CYCLE_ANKETA_ID = 3;

    /**
     * Replaced on each getCycleAnketa call; the loader's subscriber reads this field when the
     * response arrives, not when the request starts.
     */
    private MutableLiveData<List<CycleAnketaQuestionModel>> mGetCycleAnketaData;
    private MutableLiveData<Response<Void>> mAnswerQuestionData;

    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    public CycleAnketaViewModel(Application application) {
        super(application);
    }

    /**
     * The LiveData must be stored before the request starts, because the subscriber posts into the
     * field; postValue lets the response arrive on any thread and be delivered on the main thread.
     */
    LiveData<List<CycleAnketaQuestionModel>> getCycleAnketa() {
        mGetCycleAnketaData = new MutableLiveData<>();
        doGetCycleAnketaQuestions();
        return mGetCycleAnketaData;
    }

    /**
     * Each call returns a fresh LiveData that gets only the response to its own answer.
     */
    LiveData<Response<Void>> answerQuestion(int questionId, String answer) {
        mAnswerQuestionData = new MutableLiveData<>();
        doAnswerQuestion(questionId, answer);
        return mAnswerQuestionData;
    }

    private void doGetCycleAnketaQuestions() {
        // No scheduler is applied here, so the thread the callbacks run on depends on the stream
        // the repository returns.
        getCompositeDisposable().add(RepositoryProvider.provideRepository().getCycleAnketaQuestions((long) CYCLE_ANKETA_ID)
                .subscribe(cycleAnketaQuestionModels -> {
                    // Needs both a 2xx status and a body; a 2xx with no body falls into the error
                    // branch, finds no error body there, and neither posts nor shows anything.
                    if (cycleAnketaQuestionModels.isSuccessful() && cycleAnketaQuestionModels.body() != null) {
                        mGetCycleAnketaData.postValue(cycleAnketaQuestionModels.body());
                    } else {
                        JSONObject jsonObject;
                        try {
                            if (cycleAnketaQuestionModels.errorBody() != null) {
                                jsonObject = new JSONObject(cycleAnketaQuestionModels.errorBody().string());
                                Log.d(TAG, jsonObject.toString());
                                // A JSON error body without "message", or a body that is not JSON,
                                // throws JSONException and shows the generic error string instead.
                                Toast.makeText(getApplication(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, e.toString());
                            Toast.makeText(getApplication(), getApplication().getString(R.string.some_error_occured), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, throwable -> {
                    // Every error signalled by the stream, whatever its cause, is reported as
                    // missing internet.
                    Log.d(TAG, "error = " + throwable.getMessage());
                    Toast.makeText(getApplication(), getApplication().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }));
    }

    private void doAnswerQuestion(int questionId, String answer) {
        // Captured so the response goes to the LiveData returned by the answerQuestion call that
        // started it, even if a later call replaces the field first.
        final MutableLiveData<Response<Void>> answerData = mAnswerQuestionData;
        getCompositeDisposable().add(RepositoryProvider.provideRepository().answerQuestion(packData(questionId, answer))
                .subscribe(response -> {
                    // With a Void body only the status is checked; the whole Response is posted so
                    // observers can read its code.
                    if (response.isSuccessful()) {
                        answerData.postValue(response);
                    } else {
                        JSONObject jsonObject;
                        try {
                            if (response.errorBody() != null) {
                                jsonObject = new JSONObject(response.errorBody().string());
                                Log.d(TAG, jsonObject.toString());
                                Toast.makeText(getApplication(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Log.d("Error", e.toString());
                            Toast.makeText(getApplication(), getApplication().getString(R.string.some_error_occured), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, throwable -> {
                    Log.d(TAG, "error = " + throwable.getMessage());
                    Toast.makeText(getApplication(), getApplication().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }));
    }


    /**
     * For questionId 12 and answer "yes" the body is a JSON object with anketaId 3, questionId 12
     * and value "yes"; key order follows the map's iteration, not necessarily insertion.
     */
    private RequestBody packData(int questionId, String answer) {
        Map<String, Object> params = new ArrayMap<>();
        params.put("anketaId", CYCLE_ANKETA_ID);
        params.put("questionId", questionId);
        params.put("value", answer);
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new JSONObject(params).toString());
    }
    
    private CompositeDisposable getCompositeDisposable() {
        return mCompositeDisposable;
    }

    /**
     * Fires only if this object was added as an observer to a Lifecycle; clear disposes pending
     * requests so their callbacks no longer run, while the container stays usable for later calls.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        mCompositeDisposable.clear();
    }
}
