/*
 * Shows the patient's consultation requests in one of two layouts: a single list for type 2
 * (history, or picking one request), or three pager tabs for waiting, in-work and closed requests.
 * Fragments call back through mFragmentRequestListAction to load data. That action refreshes the
 * cached specialization dictionary, fetches the requests in the tab's states, maps each one to a
 * list model with its specialization title, and passes the list to the current fragment.
 * updateState starts each reload: on resume, on the first fragment resume and after page changes.
 * While started, the activity also listens for consultation events and shows a dialog for each one
 * except NONE.
 */
package ru.zalmevia.mobile.patient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.Counters.CounterPatientModel;
import ru.zalmevia.mobile.patient.data.repository.DataRepository;
import ru.zalmevia.mobile.patient.requestinformation.RateAppDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.BitmapCacheHelper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSSpinnerDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBar;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBarItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabLayout;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.adapters.FragmentPagerAdapterRequests;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.adapters.RecyclerViewAdapterRequests;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.DBClass;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.PSTableDictionary;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments.FragmentRequestList;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.models.PSRequestListItemModel;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCacheHelper;
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent;
import ru.zalmevia.mobile.patient.ui.common.ConsultationEvent;
import ru.zalmevia.mobile.patient.ui.common.ConsultationEventManager;
import ru.zalmevia.mobile.patient.utils.CustomViewTarget;
import ru.zalmevia.mobile.patient.utils.ErrorHelper;
import ru.zalmevia.mobile.patient.utils.PSShowcaseHelper;
import ru.zalmevia.mobile.patient.utils.RxHelper;

public class ActivityRequestList extends BaseTabBarActivity {

    private static final String TAG = "ActivityRequestList";

    /**
     * Key for the int extra that picks the layout: 2 gives the single list, and any other value,
     * or no extra at all, gives the tabs.
     */
    private static final String REQUESTS_TYPE_EXTRA = "REQUESTS_TYPE_EXTRA";
    private static final String BUNDLE_ACTIVE_TAB_INDEX = "BUNDLE_ACTIVE_TAB_INDEX";

    /**
     * This is public and static, so other code can reach it. onCreate sets it to null, and both
     * buildDemo callbacks do nothing while it is null.
     */
    public static PSShowcaseHelper sShowcase;

    /**
     * No extras are added, so mType stays 0 and the tabbed layout opens.
     */
    public static void showActivity(Context context) {
        Intent intent = new Intent(context, ActivityRequestList.class);
        context.startActivity(intent);
    }

    /**
     * With CLEAR_TOP, if an instance is already in the task, the activities above it are finished
     * and it is brought to the top.
     */
    public static void showActivity(Context context, int type) {
        Intent intent = new Intent(context, ActivityRequestList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(REQUESTS_TYPE_EXTRA, type);
        context.startActivity(intent);
    }

    /**
     * Uses request code 316. With type 2 and modeSelected true, the select button returns the
     * chosen request under EXTRA_REQUEST_ITEM with RESULT_OK. The select button only exists in the
     * type 2 layout.
     */
    public static void showActivityForResult(Activity activity, int type, boolean modeSelected) {
        Intent intent = new Intent(activity, ActivityRequestList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(REQUESTS_TYPE_EXTRA, type);
        intent.putExtra("EXTRA_REQUEST_MODE_SELECTED", modeSelected);
        activity.startActivityForResult(intent, 316);
    }

    /**
     * Only builds the intent; it sets no flags and leaves starting it to the caller.
     */
    public static Intent createIntent(Context fromContext, int type) {
        return new Intent(fromContext, ActivityRequestList.class)
                .putExtra(REQUESTS_TYPE_EXTRA, type);
    }

    public static Intent createIntentAfterConsultationCreate(Context fromContext,
            long requestId, boolean showAnswer) {
        // No REQUESTS_TYPE_EXTRA is set, so onCreate falls back to type 0 and the tabs.
        Intent intent = new Intent(fromContext, ActivityRequestList.class);
        // NEW_TASK together with CLEAR_TASK clears the target task, so this activity becomes its
        // only activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("EXTRA_REQUEST_DATE", requestId);
        intent.putExtra("EXTRA_REDIRECTION_AFTER_REQUEST_CREATION", true);
        // onCreate copies this flag into fromRequest.
        intent.putExtra("EXTRA_REDIRECTION_AFTER_REQUEST", showAnswer);

        return intent;
    }

    /**
     * Filled in by the injector, which onCreate calls before any request is made.
     */
    @Inject
    protected DataRepository repository;

    /**
     * 2 selects the single-list layout; any other value selects the tabs. It is read from the
     * extras once, in onCreate.
     */
    private int mType = 0;
    private boolean mModeSelected = false;
    private boolean mAfterRequestCreation = false;
    private boolean fromRequest = false;
    private boolean mAfterRequestCreationIsDoctorOnDuty = false;

    private PSTabLayout mTabLayout;
    private ViewPager mVpRequest;
    /**
     * Created only in type 2 selection mode. It starts disabled and is toggled by OnSelectRequest.
     */
    private PSTabBarItem mItemSelect;

    private PSRequestListItemModel mSelectedRequest;
    /**
     * The fragment that receives loaded data. In the tabbed layout it is repointed at the fragment
     * for the page the pager selects.
     */
    private FragmentRequestList mFragmentRequestList;
    private FragmentPagerAdapterRequests mFragmentPagerAdapterRequests;
    private Disposable consultationEventDisposable;

    // Loads the current tab once its fragment is resumed for the first time
    private FragmentManager.FragmentLifecycleCallbacks fragmentLifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentResumed(FragmentManager fm, Fragment f) {
            super.onFragmentResumed(fm, f);

            updateState();
            // Because it unregisters itself, this callback runs only once, so later fragment
            // resumes do not add more reloads.
            getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentLifecycleCallbacks);
        }
    };

    private Disposable existSpecializationsDisposable;
    private Disposable userRequestsDisposable;

    /**
     * Sends the Last-Modified value stored for the specialization dictionary, so the server can
     * answer 304 when nothing changed. Otherwise the new header and body are written to the cache.
     * All emissions are dropped; only errors reach the UI, through ErrorHelper. Any earlier
     * refresh is disposed first, so at most one runs at a time.
     */
    public void doRefreshSpecializationsInCache() {
        String key = PSCacheHelper.getDictionaryExistSpecializationKeyForPatient();
        final String curTableName = DBClass.getDictionaryTableNameByKey(key);
        String lastModified = DBClass.getDictionaryTableLastModifiedByKey(this, key);
        RxHelper.dispose(existSpecializationsDisposable);
        existSpecializationsDisposable = repository.existSpecializations(lastModified)
                .doOnNext(response -> {
                    // 304 Not Modified means the cached table is still current, so neither the
                    // timestamp nor the table is touched.
                    if (response.code() == 304) return;
                    String serverLastModified = response.headers().get("last-modified");
                    DBClass.setDictionaryTableLastModifiedByKey(getApplicationContext(), key, serverLastModified);
                    PSCacheHelper.putDictionaryTable(getApplicationContext(), curTableName, response.body());
                })
                .ignoreElements()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> { }, throwable -> ErrorHelper.handleError(this, throwable, TAG));
    }

    /**
     * Shown when the requests load is subscribed, and dismissed when its result arrives.
     */
    private PSSpinnerDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection has to come first because every load goes through repository.
        PSApplication.getApplicationComponent().inject(this);

        setContentView(R.layout.activity_request_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new PSSpinnerDialog(this);

        mVpRequest = findViewById(R.id.vpRequest);

        // Cleared each time the activity is created, which turns the showcase demos off until it
        // is set again.
        sShowcase = null;

        Bundle bundle = getIntent().getExtras();
        // Without extras every field keeps its default: type 0, no selection mode, no redirection
        // flags.
        if (bundle != null) {
            mType = bundle.getInt(REQUESTS_TYPE_EXTRA);
            mModeSelected = bundle.getBoolean("EXTRA_REQUEST_MODE_SELECTED", false);
            mAfterRequestCreation = bundle.getBoolean("EXTRA_REDIRECTION_AFTER_REQUEST_CREATION");
            fromRequest = bundle.getBoolean("EXTRA_REDIRECTION_AFTER_REQUEST");
            mAfterRequestCreationIsDoctorOnDuty = bundle.getBoolean("EXTRA_REDIRECTION_AFTER_REQUEST_CREATION_IS_DOCTOR_ON_DUTY");
        }

        mTabLayout = findViewById(R.id.tab_layout);

        if (mType == 2) {
            if (mModeSelected) {
                getSupportActionBar().setTitle(R.string.activity_request_list_relation);
            } else {
                getSupportActionBar().setTitle(R.string.activity_request_history_title);
            }
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow);

            PSTabBar tabBar = findViewById(R.id.tab_bar);
            if (mModeSelected) {
                mItemSelect = new PSTabBarItem(this, getString(R.string.activity_request_list_tabbar_select), R.drawable.ic_checked_tapbar);
                // Stays disabled until the fragment reports a selected request through
                // OnSelectRequest.
                mItemSelect.setEnabled(false);
                mItemSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Returns the selected request to the caller that used
                        // showActivityForResult, then closes the screen.
                        Intent intent = new Intent();
                        intent.putExtra("EXTRA_REQUEST_ITEM", mSelectedRequest);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });

                tabBar.setBarMode(PSTabBar.BarMode.tbmActionBar);
                tabBar.addButton(mItemSelect);
            } else {
                tabBar.setVisibility(View.GONE);
            }
            // The single-list layout hides the tab strip and the pager, and shows the plain
            // fragment container in their place.
            mTabLayout.setVisibility(View.GONE);
            mVpRequest.setVisibility(View.GONE);
            FrameLayout frameLayout = findViewById(R.id.frameLayoutFragments);
            if (frameLayout != null) {
                frameLayout.setVisibility(View.VISIBLE);
            }

            // The two boolean flags are always opposite: the first is true when browsing history,
            // the second in selection mode.
            mFragmentRequestList = FragmentRequestList.newInstance(mType, !mModeSelected, mModeSelected, new BitmapCacheHelper(getApplicationContext()));
            mFragmentRequestList.setOnFragmentRequestListListener(onFragmentRequestListListener);
            mFragmentRequestList.setFragmentRequestListAction(mFragmentRequestListAction);

            mFragmentRequestList.doLoadData();

            showFragment(mFragmentRequestList);

        } else {
            // The analytics event is sent only when the tabbed layout opens.
            PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.TAB_CONSULTATIONS);

            getSupportActionBar().setTitle(R.string.activity_request_list_title);
            initTabBar(0);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // The order of these tabs fixes the indexes used elsewhere: 0 is waiting, 1 is in
            // work, 2 is closed. doLoadData picks its states by these indexes, and updateCounters
            // sets its badges by them.
            mTabLayout.addTab(R.string.activity_request_list_waiting_tab);
            mTabLayout.addTab(R.string.activity_request_list_inwork_tab);
            mTabLayout.addTab(R.string.activity_request_list_closed_tab);

            // Tapping a tab moves the pager. The pager listener added with withTabLayout selects
            // the tab in return, which keeps the two in step.
            mTabLayout.setTabChangedListener(new PSTabLayout.OnTabChangedListener() {
                @Override
                public void onChanged(int index) {
                    mVpRequest.setCurrentItem(index);
                }
            });

            // A fresh start opens page 0. When the activity is recreated, -1 skips setCurrentItem,
            // because onRestoreInstanceState rebuilds the adapter with the saved page.
            initFragmentPagerAdapter(true, savedInstanceState == null ? 0 : -1);

            // Registered only in the tabbed layout. The false argument means fragments nested
            // inside other fragments do not trigger it.
            getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks, false);
        }
    }

    /**
     * Builds a three-page adapter that shares mFragmentRequestListAction and adds pager listeners.
     * The first listener keeps mFragmentRequestList pointed at the selected page's fragment. The
     * second, added only when withTabLayout is true, mirrors the selection onto the tab strip and
     * schedules a reload. A negative currentItem leaves the pager where it is.
     */
    private void initFragmentPagerAdapter(final boolean withTabLayout, final int currentItem) {
        mVpRequest.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {}

            @Override
            public void onPageSelected(int position) {
                mFragmentRequestList = (FragmentRequestList)mFragmentPagerAdapterRequests.getItem(position);
                mFragmentRequestList.setOnFragmentRequestListListener(onFragmentRequestListListener);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        mFragmentPagerAdapterRequests = new FragmentPagerAdapterRequests(getSupportFragmentManager(),
                3, mFragmentRequestListAction, new BitmapCacheHelper(getApplicationContext()));
        // Until the user changes page, loaded data goes to the fragment for page 0.
        mFragmentRequestList = (FragmentRequestList) mFragmentPagerAdapterRequests.getItem(0);
        mFragmentRequestList.setOnFragmentRequestListListener(onFragmentRequestListListener);
        mVpRequest.setAdapter(mFragmentPagerAdapterRequests);

        if (withTabLayout)
            mVpRequest.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {}

                @Override
                public void onPageSelected(int position) {
                    mTabLayout.selectTab(position);
                    // The reload runs 100 ms after the page change instead of inside this
                    // callback.
                    runnableUpdateState();
                }

                @Override
                public void onPageScrollStateChanged(int i) {}
            });
        if (currentItem > -1)
            mVpRequest.setCurrentItem(currentItem);
    }

    /**
     * new Handler() with no argument binds to the looper of the calling thread, so this must be
     * called from a looper thread such as the main thread, where updateState then runs.
     */
    private void runnableUpdateState() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateState();
            }
        }, 100);
    }

    @Override
    protected void updateCounters(CounterPatientModel sessionViewModel) {
        super.updateCounters(sessionViewModel);
        if (mTabLayout != null) {
            PSTabLayout.TabItem tabOpen = mTabLayout.getTab(0);
            if (tabOpen != null) {
                tabOpen.setHasEvents(sessionViewModel.HasOpenedNotifications);
            }
            PSTabLayout.TabItem tabInWork = mTabLayout.getTab(1);
            if (tabInWork != null) {
                tabInWork.setHasEvents(
                    sessionViewModel.HasUnreadedOpenedChat ||
                        sessionViewModel.HasUnreadedConsiliumCreated ||
                        sessionViewModel.HasUnreadedRequestInProgress
                );
            }
            PSTabLayout.TabItem tabCompleted = mTabLayout.getTab(2);
            if (tabCompleted != null) {
                tabCompleted.setHasEvents(
                    sessionViewModel.HasUnreadedClosedChat ||
                        sessionViewModel.HasUnreadedProtocol);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any earlier subscription is disposed first, so only one listener is active. onStop
        // disposes it again, so events are handled only while the activity is started.
        RxHelper.dispose(consultationEventDisposable);
        this.consultationEventDisposable = ConsultationEventManager.INSTANCE.getEventObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::showConsultationCreateEventDialog, e -> Log.e(TAG, e.getMessage(), e));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the current list each time the activity comes to the foreground.
        updateState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pager's page even in the type 2 layout, where the pager is hidden.
        outState.putInt(BUNDLE_ACTIVE_TAB_INDEX, mVpRequest.getCurrentItem());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only the tabbed layout is rebuilt: the adapter is recreated at the saved page, 0 if none
        // was saved, and a reload is scheduled.
        if (mType != 2) {
            initFragmentPagerAdapter(false, savedInstanceState.getInt(BUNDLE_ACTIVE_TAB_INDEX,0));
            runnableUpdateState();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        RxHelper.dispose(consultationEventDisposable);
    }

    @Override
    protected void onDestroy() {
        // Disposing both loads stops their callbacks from reaching this activity or its dialog
        // after it is destroyed.
        RxHelper.dispose(existSpecializationsDisposable);
        RxHelper.dispose(userRequestsDisposable);

        super.onDestroy();
    }

    /**
     * Asks the visible list fragment to reload. For type 2 that is the single fragment; otherwise
     * it is the pager's fragment at getCurrentItem.
     */
    public void updateState() {
        if (mType == 2) {
            mFragmentRequestList.doLoadData();
        } else {
            ((FragmentRequestList) mFragmentPagerAdapterRequests.getItem(mVpRequest.getCurrentItem()))
                        .doLoadData();
        }
    }

    /**
     * One action object serves every list fragment, in both the single-list and the tabbed layout.
     */
    FragmentRequestList.FragmentRequestListAction mFragmentRequestListAction = new FragmentRequestList.FragmentRequestListAction() {

        @Override
        public String getSpecialization(long specialization_id) {
            String dictTableName = DBClass.getDictionaryTableNameByKey(PSCacheHelper.getDictionarySpecializationsRequestsKeyForPatient());
            PSTableDictionary tableDictionary = PSCacheHelper.getDictionaryTableItemByID(ActivityRequestList.this, dictTableName, specialization_id);
            return tableDictionary.fc_title;
        }

        @Override
        public void doLoadData(int tabPosition) {

            // Starts the dictionary refresh as a separate background load. The mapping below reads
            // whatever the cache holds when each item is converted.
            doRefreshSpecializationsInCache();

            String dictTableName = DBClass.getDictionaryTableNameByKey(PSCacheHelper.getDictionarySpecializationsRequestsKeyForPatient());

            // Request states shown on each tab
            ArrayList<Long> states = new ArrayList<>();
            // For example, tab 0 asks for states 0 and 4, tab 1 for 1 and 3, and any other
            // position for state 2 only.
            if (tabPosition == 0) {
                states.add(0L);
                states.add(4L);
            } else if (tabPosition == 1) {
                states.add(1L);
                states.add(3L);
            } else {
                states.add(2L);
            }

            // Disposing the previous load means fast tab switches leave only the latest request
            // running. Its result goes to whichever fragment mFragmentRequestList points to when
            // it arrives.
            RxHelper.dispose(userRequestsDisposable);
            // Each response list is converted in order into item models. concatMapSingle finishes
            // one conversion before it starts the next.
            userRequestsDisposable = repository.userRequests(
                    states,
                    PSApplication.getInstance().forDoctis(),
                    PSApplication.getInstance().isFoodFessional())
                    .concatMapSingle(response -> Observable.fromIterable(response)
                            .map(m -> {
                                // A request without a target specialization gets an empty title
                                // instead of a dictionary lookup.
                                if (m.TargetSpecializationId != null) {
                                    PSTableDictionary tableDictionary = PSCacheHelper
                                            .getDictionaryTableItemByID(getApplicationContext(),
                                                    dictTableName, m.TargetSpecializationId);
                                    return new PSRequestListItemModel(m, tableDictionary.fc_title);
                                }
                                return new PSRequestListItemModel(m, "");
                            }).toList())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> progressDialog.show())
                    .subscribe(item -> {
                                // If the target fragment is gone or detached, the result is
                                // dropped; the spinner is closed either way.
                                progressDialog.dismiss();
                                if (mFragmentRequestList != null && mFragmentRequestList.isFragmentAttachedCorrectly()) {
                                    mFragmentRequestList.onSuccessLoadData(null, item);
                                }
                            }
                            , throwable -> ErrorHelper.handleError(ActivityRequestList.this, throwable, TAG));

        }

        @Override
        public void buildDemoNewRequest() {
            if (sShowcase != null)
                sShowcase.add(ActivityRequestList.this, 0, new PSShowcaseHelper.ShowcaseCallbackBuilder() {

                    @Override
                    public ShowcaseView build() {
                        ShowcaseView showcaseView = PSShowcaseHelper.getCustomShowcase(ActivityRequestList.this)
                            .setTarget(new ViewTarget(R.id.fab, ActivityRequestList.this))
                            .setContentText(getString(R.string.showcase_request_list))
                            .build();

                        showcaseView.hideButton();

                        return showcaseView;
                    }

                    @Override
                    public void doAfterClosing() {

                    }
                });
        }

        @Override
        public void buildDemoStatus(final RecyclerViewAdapterRequests.ViewHolder viewHolder) {
            if (sShowcase != null)
                sShowcase.add(ActivityRequestList.this, 2, new PSShowcaseHelper.ShowcaseCallbackBuilder() {

                    @Override
                    public ShowcaseView build() {
                        mFragmentRequestList.disableLayoutManager();

                        ShowcaseView showcaseView = PSShowcaseHelper.getCustomShowcase(ActivityRequestList.this)
                            .setContentText(R.string.showcase_requests_status)
                            .setTarget(new CustomViewTarget(viewHolder.mIvEvent))
                            .build();

                        showcaseView.hideButton();

                        return showcaseView;
                    }

                    @Override
                    public void doAfterClosing() {
                        mFragmentRequestList.enableLayoutManager();
                    }
                });
        }

        @Override
        public void doRefreshEvents() {
            // Asks the base activity for fresh counters; the results come back through
            // updateCounters and set the tab badges.
            requestCounters();
        }
    };


    FragmentRequestList.OnFragmentRequestListListener onFragmentRequestListListener = new FragmentRequestList.OnFragmentRequestListListener() {

        @Override
        public void OnSelectRequest(final PSRequestListItemModel item) {
            // A null item clears the selection and disables the select button again.
            mSelectedRequest = item;
            mItemSelect.setEnabled(mSelectedRequest!=null);
        }

        @Override
        public void OnAdapterRequestsShowDetail(final long redid, boolean canDelete) {
            // Opens the detail screen for the tapped request id and passes on whether it may be
            // deleted.
            ActivityAnswer.showActivity(ActivityRequestList.this, redid, canDelete);
        }

        @Override
        public void OnAdapterDoctorRequestsShowDetail(PSRequestListItemModel item, int mID_Doctor) {
        }

        @Override
        public void OnReloadUnreadedCount() {

        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // In the type 2 layout Up behaves like Back; in the tabbed layout it opens
                // ActivityMain.
                if (mType == 2)
                    onBackPressed();
                else
                    ActivityMain.showActivity(ActivityRequestList.this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showConsultationCreateEventDialog(ConsultationEvent event) {
        // NONE means no event, so no dialog is built and the manager is left as it is.
        if (event == ConsultationEvent.NONE) {
            return;
        }

        // The manager is reset as soon as a real event is accepted, before the dialog is shown.
        ConsultationEventManager.INSTANCE.reset();

        View view = getLayoutInflater().inflate(R.layout.dialog_consultation_event, null);
        AlertDialog dialog = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialog_Rounded)
            .setView(view)
            .create();

        final TextView titleTextView = view.findViewById(R.id.textViewTitle);
        final TextView messageTextView = view.findViewById(R.id.textViewMessage);
        final TextView infoTextView = view.findViewById(R.id.textViewInfo);
        final Button actionButton = view.findViewById(R.id.buttonAction);

        // The rate-app dialog appears only when isFoodFessional is false and RateAppDialog allows
        // it at this moment. The event dialog is dismissed in either case.
        actionButton.setOnClickListener(v -> {
            if (!PSApplication.getInstance().isFoodFessional() && RateAppDialog.isShouldShowNow(this)) {
                RateAppDialog.newInstance().show(getSupportFragmentManager(), RateAppDialog.getTAG());
            }
            dialog.dismiss();
        });

        // Each case sets its own title and message, and only DUTY shows the extra info line. The
        // default case leaves the texts as they were inflated.
        switch (event) {
        case DOCTOR:
            titleTextView.setText(R.string.dialog_consultation_event_doctor_title);
            messageTextView.setText(R.string.dialog_consultation_event_doctor_message);
            infoTextView.setVisibility(View.GONE);
            break;
        case DUTY:
            titleTextView.setText(R.string.dialog_consultation_event_duty_title);
            messageTextView.setText(R.string.dialog_consultation_event_duty_message);
            infoTextView.setText(R.string.dialog_consultation_event_duty_info);
            infoTextView.setVisibility(View.VISIBLE);
            break;
        case TECH_SUPPORT:
            titleTextView.setText(R.string.dialog_consultation_event_tech_support_title);
            messageTextView.setText(R.string.dialog_consultation_event_tech_support_message);
            infoTextView.setVisibility(View.GONE);
            break;
        case PAYMENT:
            titleTextView.setText(R.string.dialog_consultation_event_payment_title);
            messageTextView.setText(R.string.dialog_consultation_event_payment_message);
            infoTextView.setVisibility(View.GONE);
            break;
        default:
            break;
        }

        dialog.show();
    }
}
