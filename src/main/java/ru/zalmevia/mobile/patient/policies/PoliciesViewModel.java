/*
 * Runs the policy screen's server requests through RepositoryProvider's repository and hands the
 * results back as LiveData. Each public method replaces its field with a new MutableLiveData,
 * starts a request and returns that LiveData; the subscription posts into the field when the
 * result arrives. All subscriptions share one CompositeDisposable, which destroy() clears when the
 * observed lifecycle reaches ON_DESTROY. Failures are reported by toasts or ErrorHelper and post
 * nothing, so observers only hear about successes.
 */
package ru.zalmevia.mobile.patient.policies;

import android.app.Application;
import android.text.TextUtils;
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

import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.employer.EmployerModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.policy.InsuranceCompanyModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.policy.InsuranceProgramModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.policy.PolicyModel;
import ru.zalmevia.mobile.patient.api.newApi.repository.RepositoryProvider;
import ru.zalmevia.mobile.patient.utils.ErrorHelper;

public class PoliciesViewModel extends AndroidViewModel implements LifecycleObserver {

    private static final String TAG = "PoliciesViewModel";

    /**
     * Holds every request started here; destroy() clears it rather than disposing it, so it still
     * accepts new requests afterwards.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * One LiveData per request kind, replaced on each call. The subscribe lambdas read the field
     * when the result arrives, so if a second call of the same kind starts before the first
     * returns, both results go to the newer LiveData.
     */
    private MutableLiveData<List<PolicyModel>> mGetPoliciesData;
    private MutableLiveData<Response<Void>> mActivatePolicyData;
    private MutableLiveData<List<InsuranceProgramModel>> mGetInsuranceProgramsData;
    private MutableLiveData<List<InsuranceCompanyModel>> mGetInsuranceCompanyData;
    private MutableLiveData<List<EmployerModel>> mGetEmployersData;
    private MutableLiveData<Long> mGetInsuranceCompanySubprogramData;

    public PoliciesViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * A fresh LiveData per call, so a new observer never receives a list from an earlier call.
     */
    LiveData<List<PolicyModel>> getPolicies() {
        mGetPoliciesData = new MutableLiveData<>();

        doGetPolicies();

        return mGetPoliciesData;
    }

    /**
     * Arguments are forwarded to packData. A null or empty policyId or employer, and a null
     * subProgramId, are left out of the request body.
     */
    LiveData<Response<Void>> activatePolicy(String policyId, String employer, String lastName, String firstName, String middleName, String phone, Long subProgramId) {
        mActivatePolicyData = new MutableLiveData<>();

        doActivatePolicy(policyId, employer, lastName, firstName, middleName, phone, subProgramId);

        return mActivatePolicyData;
    }

    LiveData<List<InsuranceProgramModel>> getInsurancePrograms(Long insuranceCompanyId){
        mGetInsuranceProgramsData = new MutableLiveData<>();

        doGetInsurancePrograms(insuranceCompanyId);

        return mGetInsuranceProgramsData;
    }

    LiveData<List<InsuranceCompanyModel>> getInsuranceCompanies(){
        mGetInsuranceCompanyData = new MutableLiveData<>();

        doGetInsuranceCompanies();

        return mGetInsuranceCompanyData;
    }

    LiveData<List<EmployerModel>> getEmployers(Long insuranceProgramId){
        mGetEmployersData = new MutableLiveData<>();

        doGetEmployers(insuranceProgramId);

        return mGetEmployersData;
    }

    /**
     * Fetches the subprogram id for a program and policy number; the fragment waits for this
     * before sending the activation.
     */
    LiveData<Long> getInsuranceCompaniesSubProgram(Long insurance_program_id, String policyNumber){
        mGetInsuranceCompanySubprogramData = new MutableLiveData<>();

        doGetInsuranceCompaniesSubProgram(insurance_program_id, policyNumber);

        return mGetInsuranceCompanySubprogramData;
    }

    /**
     * The repository yields the list directly rather than a Response, so whatever reaches onNext
     * is posted and every error goes to ErrorHelper.
     */
    private void doGetEmployers(Long insuranceProgramId){
        getCompositeDisposable()
                .add(RepositoryProvider.provideRepository()
                .getEmployers(insuranceProgramId)
                .subscribe(employerModels -> mGetEmployersData.postValue(employerModels), e -> ErrorHelper.handleError(getApplication(), e, TAG)));

    }

    /**
     * Posts the list only when the HTTP response succeeded with a body. Otherwise, the error body
     * is parsed as JSON and its "message" string is shown in a toast. A body that is not JSON or
     * lacks "message" throws JSONException and falls back to a generic error toast, and a missing
     * error body shows nothing. A call that fails without a response shows the no-internet toast.
     */
    private void doGetPolicies() {
        getCompositeDisposable()
                .add(RepositoryProvider.provideRepository()
                        .getPolicies()
                        .subscribe(
                                policiesResponse -> {
                                    if (policiesResponse.isSuccessful() && policiesResponse.body() != null) {
                                        mGetPoliciesData.postValue(policiesResponse.body());
                                    } else {
                                        try {
                                            if (policiesResponse.errorBody() != null) {
                                                JSONObject jsonObject = new JSONObject(policiesResponse.errorBody().string());
                                                Log.d(TAG, jsonObject.toString());
                                                Toast.makeText(getApplication(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            Log.d(TAG, e.toString());
                                            Toast.makeText(getApplication(), getApplication().getString(R.string.some_error_occured), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                },
                                e -> {
                                    Log.d(TAG, "error = " + e.getMessage());
                                    Toast.makeText(getApplication(), getApplication().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                                }
                        ));
    }

    /**
     * Same handling as doGetPolicies, except that success needs only a successful status, since
     * the response carries no body; the whole Response is posted.
     */
    private void doActivatePolicy(String policyId, String employer, String lastName, String firstName, String middleName, String phone, Long subprogramId){
        getCompositeDisposable()
                .add(RepositoryProvider.provideRepository()
                        .activatePolicy(packData(policyId, employer, lastName, firstName, middleName, phone, subprogramId))
                        .subscribe(voidResponse -> {
                                    if (voidResponse.isSuccessful()) {
                                        mActivatePolicyData.postValue(voidResponse);
                                    } else {
                                        try {
                                            if (voidResponse.errorBody() != null) {
                                                JSONObject jsonObject = new JSONObject(voidResponse.errorBody().string());
                                                Log.d(TAG, jsonObject.toString());
                                                Toast.makeText(getApplication(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            Log.d("Error", e.toString());
                                            Toast.makeText(getApplication(), getApplication().getString(R.string.some_error_occured), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                },
                                e -> {
                                    Log.d(TAG, "error = " + e.getMessage());
                                    Toast.makeText(getApplication(), getApplication().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                        }));
    }

    /**
     * Same success and error handling as doGetPolicies, for the programs of one company.
     */
    private void doGetInsurancePrograms(Long insuranceCompanyId){
        getCompositeDisposable()
                .add(RepositoryProvider.provideRepository()
                        .getInsurancePrograms(insuranceCompanyId)
                        .subscribe(
                                response -> {
                                    if (response.isSuccessful() && response.body() != null) {
                                        mGetInsuranceProgramsData.postValue(response.body());
                                    } else {
                                        try {
                                            if (response.errorBody() != null) {
                                                JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                                Log.d(TAG, jsonObject.toString());
                                                Toast.makeText(getApplication(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            Log.d(TAG, e.toString());
                                            Toast.makeText(getApplication(), getApplication().getString(R.string.some_error_occured), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                },
                                e -> {
                                    Log.d(TAG, "error = " + e.getMessage());
                                    Toast.makeText(getApplication(), getApplication().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                                }
                        ));
    }

    /**
     * Like doGetEmployers: any emitted list is posted, and errors go to ErrorHelper.
     */
    private void doGetInsuranceCompanies(){
        getCompositeDisposable()
                .add(RepositoryProvider.provideRepository()
                        .getInsuranceCompanies()
                        .subscribe(insuranceCompanyModels -> mGetInsuranceCompanyData.postValue(insuranceCompanyModels),
                                e -> ErrorHelper.handleError(getApplication(), e, TAG)));
    }

    /**
     * Posts the emitted subprogram id; errors go to ErrorHelper, so the fragment's activation
     * never starts on failure.
     */
    private void doGetInsuranceCompaniesSubProgram(Long insurance_program_id, String policyNumber){
        getCompositeDisposable()
                .add(RepositoryProvider.provideRepository()
                .getInsuranceCompaniesSubprogram(insurance_program_id, policyNumber)
                .subscribe(subprogramId -> mGetInsuranceCompanySubprogramData.postValue(subprogramId), e -> ErrorHelper.handleError(getApplication(), e, TAG)));
        }

    /**
     * Builds the JSON body of the activation request. policyId and employer are added only when
     * non-empty, and subProgramId only when non-null. The two activation paths rely on this: a
     * policy-number activation sends policyId and subProgramId, and a corporate one sends
     * employer. Names and phone are always put, even when null.
     */
    private RequestBody packData(String policyId, String employer, String lastName, String firstName, String middleName, String phone, Long subprogramId) {
        Map<String, Object> map = new ArrayMap<>();
        if (!TextUtils.isEmpty(policyId)) {
            map.put("policyId", policyId);
        }
        if (!TextUtils.isEmpty(employer)){
            map.put("employer", employer);
        }
        map.put("lastName", lastName);
        map.put("firstName", firstName);
        map.put("middleName", middleName);
        map.put("phone", phone);
        if (subprogramId != null){
            map.put("subProgramId", subprogramId);
        }

        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new JSONObject(map).toString());
    }

    private CompositeDisposable getCompositeDisposable() {
        return mCompositeDisposable;
    }

    /**
     * Runs when the registered lifecycle, the fragment's, is destroyed. It drops all pending
     * requests so that none of their callbacks posts afterwards, while the ViewModel itself stays
     * with the activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        mCompositeDisposable.clear();
    }
}
