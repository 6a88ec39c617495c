/*
 * Loads data for the start screen and exposes it as LiveData: the latest event with its promocode,
 * and the promotion banners. Each public getter starts a repository request whose result is posted
 * to a LiveData that the caller observes. Event requests are collected in a CompositeDisposable.
 * The banner request is held in its own Disposable, so a new fetch can cancel the previous one.
 * destroy runs on ON_DESTROY when the ViewModel is registered as a lifecycle observer, and it
 * releases both.
 */
package ru.zalmevia.mobile.patient.main;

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
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.main_event.LastEventAndPromocodeModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.promotionbanners.PromotionBannerItem;
import ru.zalmevia.mobile.patient.api.newApi.repository.Repository;
import ru.zalmevia.mobile.patient.api.newApi.repository.RepositoryProvider;
import ru.zalmevia.mobile.patient.utils.ErrorHelper;
import ru.zalmevia.mobile.patient.utils.RxHelper;

public class FragmentStartViewModel extends AndroidViewModel implements LifecycleObserver {

    /**
     * Collects the event-request subscriptions so that destroy can clear them in one call.
     */
    private CompositeDisposable mCompositeDisposable;
    private static final String TAG = "FragmentStartViewModel";
    private Repository repository;

    private MutableLiveData<LastEventAndPromocodeModel> mGetLastEventAndPromocodeData;
    /**
     * Holds only the most recent banner subscription; each fetch disposes the previous one before
     * replacing it.
     */
    private Disposable getDiscountItemsDisposable;
    private MutableLiveData<List<PromotionBannerItem>> promotionBannersLiveData;


    public FragmentStartViewModel(Application application) {
        super(application);
        this.repository = RepositoryProvider.provideRepository();
        mCompositeDisposable = new CompositeDisposable();
    }

    /**
     * A new LiveData is created on every call, so observers of an earlier one see no later
     * results. The field is set before the request starts so that the callback posts to the object
     * returned here.
     */
    LiveData<LastEventAndPromocodeModel> getLastEventAndPromocodeAndProductologist() {
        mGetLastEventAndPromocodeData = new MutableLiveData<>();
        doGetLastEventAndPromocodeAndProductologist();
        return mGetLastEventAndPromocodeData;
    }

    private void doGetLastEventAndPromocodeAndProductologist() {

        // No schedulers are applied here, so the callbacks run on whatever thread the repository's
        // observable emits on.
        getCompositeDisposable().add(repository.getLastEventAndPromocode().subscribe(eventAndPromocodeModelRHSResponse -> {
                    // A value is posted only for a successful response that has a body. Any other
                    // response goes to the else branch, where only a non-null error body produces
                    // a Toast.
                    if (eventAndPromocodeModelRHSResponse.isSuccessful() && (eventAndPromocodeModelRHSResponse.body() != null)) {
                        mGetLastEventAndPromocodeData.postValue(eventAndPromocodeModelRHSResponse.body());
                    } else {
                        try {
                            if (eventAndPromocodeModelRHSResponse.errorBody() != null) {
                                // The error body is parsed as a JSON object and its message field
                                // is shown. Malformed JSON or a missing message field lands in the
                                // JSONException catch below.
                                JSONObject errorJSONObject = new JSONObject
                                        (eventAndPromocodeModelRHSResponse.errorBody().string());
                                Log.d(TAG, errorJSONObject.toString());
                                Toast.makeText(getApplication(), errorJSONObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException exception) {
                            Log.d(TAG, exception.toString());
                            Toast.makeText(getApplication(), getApplication().getString(R.string.some_error_occured), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                error -> {
                    // Any throwable from the stream is reported with the no-internet text,
                    // whatever its cause.
                    Log.d(TAG, "error = " + error.getMessage());
                    Toast.makeText(getApplication(), getApplication().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }));
    }

    /**
     * Unlike the event getter, this reuses one LiveData across calls, but it still starts a new
     * fetch every time.
     */
    public LiveData<List<PromotionBannerItem>> getPromotionBanners() {
        if (promotionBannersLiveData == null) {
            promotionBannersLiveData = new MutableLiveData<>();
        }
        fetchPromotionBanners();
        return promotionBannersLiveData;
    }

    private void fetchPromotionBanners() {
        // Two fixed id lists are sent: 0 and 1 in the first, 3 and 4 in the second.
        List<Integer> ourSlugIds = new ArrayList<>();
        ourSlugIds.add(0);
        ourSlugIds.add(1);

        List<Integer> hsSlugIds = new ArrayList<>();
        hsSlugIds.add(3);
        hsSlugIds.add(4);

        // Cancels any fetch still in flight, so two responses cannot both post into the same
        // LiveData.
        RxHelper.dispose(getDiscountItemsDisposable);

        getDiscountItemsDisposable = repository.getPromotionBanners(ourSlugIds, hsSlugIds)
                .map(response -> response.banners)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(banners -> promotionBannersLiveData.postValue(banners),
                        e -> {
                            ErrorHelper.handleError(getApplication(), e, TAG);
                            // On error, null is posted, so observers must treat null as a failed
                            // load rather than as an empty list.
                            promotionBannersLiveData.postValue(null);
                        });
    }


    private CompositeDisposable getCompositeDisposable() {
        return mCompositeDisposable;
    }

    /**
     * Runs only if this ViewModel is added as an observer to a lifecycle; otherwise nothing in
     * this class disposes the subscriptions.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        // clear disposes the current subscriptions but keeps the container usable, so later getter
        // calls can still add to it.
        mCompositeDisposable.clear();
        RxHelper.dispose(getDiscountItemsDisposable);
    }
}
