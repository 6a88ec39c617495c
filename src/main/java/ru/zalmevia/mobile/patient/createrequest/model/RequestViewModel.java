/*
 * Sends a create-contract request for a person and a business service through the repository, and
 * exposes the raw HTTP response as LiveData. createContract builds a fresh MutableLiveData, starts
 * the RxJava call on the IO scheduler with results observed on the main thread, and returns that
 * LiveData at once. Only a successful response is posted. Error responses and transport errors end
 * as Toast messages instead, so observers see no value in those cases. Subscriptions are held in
 * one CompositeDisposable, which destroy clears when an observed lifecycle reaches ON_DESTROY.
 */
package ru.zalmevia.mobile.patient.createrequest.model;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Payment.CreateContractPersonInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Payment.CreateContractRequest;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.requestprice.PaymentRequestPricePersonInfo;
import ru.zalmevia.mobile.patient.api.newApi.repository.RepositoryProvider;

public class RequestViewModel extends AndroidViewModel implements LifecycleObserver {
    private static final String TAG = "RequestViewModel";

    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * This field is replaced on every createContract call, and the success handler reads it only
     * when the response arrives, so it posts to the LiveData from the latest call.
     */
    private MutableLiveData<Response<Void>> mCreateContractData;

    public RequestViewModel(Application application) {
        super(application);
    }

    public LiveData<Response<Void>> createContract(PaymentRequestPricePersonInfo personInfo, long businessServiceId, String comment) {
        mCreateContractData = new MutableLiveData<>();

        doCreateContract(personInfo, businessServiceId, comment);

        return mCreateContractData;
    }

    private void doCreateContract(PaymentRequestPricePersonInfo personInfo, long businessServiceId, String comment) {
        // Only the last, first and middle names and the birth date of the price person info are
        // carried into the contract request.
        CreateContractPersonInfo createContractPersonInfo = new CreateContractPersonInfo(personInfo.getLastName(),
                personInfo.getFirstName(), personInfo.getMiddleName(), personInfo.getBirthDate());
        CreateContractRequest createContractRequest = new CreateContractRequest(businessServiceId, comment,
                createContractPersonInfo);
        getCompositeDisposable()
                .add(RepositoryProvider.provideRepository().createContract(createContractRequest)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {
                                    // isSuccessful covers HTTP 2xx codes; any other code goes to
                                    // the error branch and nothing is posted.
                                    if (response.isSuccessful()) {
                                        mCreateContractData.postValue(response);
                                    } else {
                                        try {
                                            // With no error body, a failed status ends with no
                                            // toast and no posted value.
                                            if (response.errorBody() != null) {
                                                // The error body is expected to be a JSON object
                                                // with a message string. A body that is not JSON, or
                                                // that lacks message, throws JSONException and falls
                                                // back to the generic error text.
                                                JSONObject error = new JSONObject(response.errorBody().string());
                                                Log.d(TAG, error.toString());
                                                Toast.makeText(getApplication(), error.getString("message"),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException exception) {
                                            Log.d("Error", exception.toString());
                                            Toast.makeText(getApplication(),
                                                    getApplication().getString(R.string.some_error_occured),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                },
                                throwable -> {
                                    // Any thrown error, not only a lost connection, is reported
                                    // with the no-internet message.
                                    Log.d(TAG, "error = " + throwable.getMessage());
                                    Toast.makeText(getApplication(),
                                            getApplication().getString(R.string.no_internet), Toast.LENGTH_SHORT)
                                            .show();
                                }
                        )
                );
    }

    private CompositeDisposable getCompositeDisposable() {
        return mCompositeDisposable;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        // clear disposes the running calls but keeps the composite usable, so later createContract
        // calls can still add to it.
        mCompositeDisposable.clear();
    }
}
