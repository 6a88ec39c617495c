/*
 * Displays a refreshable list of consultation requests in a RecyclerView, and shows an empty-state
 * view when a load returns no items. Loading is delegated: pulling to refresh or calling
 * doLoadData asks the FragmentRequestListAction to load for mType, and results come back through
 * onSuccessLoadData or onFailLoadData. On success a new adapter is built, the scroll position is
 * carried over, and item taps are routed to the OnFragmentRequestListListener, which is also told
 * to reload the unread count. Whenever the scroll state changes, visible items with unreads in the
 * upper half of the screen are handed to the action for a status hint.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationRequestWithProfile;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.BitmapCacheHelper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.adapters.RecyclerViewAdapterRequests;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.layoutManagers.DisableScrollLayoutManager;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.models.PSRequestListItemModel;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.DeviceHelper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;

public class FragmentRequestList extends FragmentBase {

    private static String REQUEST_STATUS = "REQUEST_STATUS";


    /**
     * Load category passed unchanged to FragmentRequestListAction.doLoadData. It stays 0 unless a
     * newInstance overload sets it.
     */
    private int mType;
    /**
     * Forwarded with detail requests for items that are not doctor items.
     */
    private boolean mOnlyClosed = false;
    /**
     * When true, a tap reports OnSelectRequest instead of opening details. It is also passed to
     * each adapter.
     */
    private boolean mModeSelected = false;

    private RecyclerView mRecyclerView;

    private RecyclerViewAdapterRequests mOpenAdapterRequests;
    /**
     * Handed to every adapter built on success. It is null when the fragment comes from an
     * overload that does not take it.
     */
    private BitmapCacheHelper mCacheHelper;

    private ArrayList<ConsultationRequestWithProfile> mRequests;

    private LinearLayoutManager mLinearLayoutManager;
    private SwipeRefreshLayout mRefreshLayout;

    private LinearLayout mLinearLayoutEmptyView;

    private FragmentRequestListAction mFragmentRequestListAction;

    /**
     * The layout manager actually installed on the list. disableLayoutManager and
     * enableLayoutManager switch its scroll flag.
     */
    private DisableScrollLayoutManager mRvLayoutManager;

    public void setOnFragmentRequestListListener(OnFragmentRequestListListener fragmentRequestListListener) {
        this.mFragmentRequestListListener = fragmentRequestListListener;
    }

    private OnFragmentRequestListListener mFragmentRequestListListener;

    /**
     * Factories assign fields straight onto the new instance rather than through an arguments
     * Bundle. Anything not passed keeps its default: type 0, both flags false, no cache helper.
     */
    public static FragmentRequestList newInstance() {
        FragmentRequestList requestList = new FragmentRequestList();
        return requestList;
    }

    public static FragmentRequestList newInstance(int type, boolean isOnlyClosed) {
        FragmentRequestList requestList = new FragmentRequestList();
        requestList.mType = type;
        requestList.mOnlyClosed = isOnlyClosed;
        return requestList;
    }

    public static FragmentRequestList newInstance(int type, BitmapCacheHelper cacheHelper) {
        FragmentRequestList requestList = new FragmentRequestList();
        requestList.mType = type;
        requestList.mCacheHelper = cacheHelper;
        return requestList;
    }

    public static FragmentRequestList newInstance(int type, boolean isOnlyClosed, boolean modeSelected, BitmapCacheHelper cacheHelper) {
        FragmentRequestList requestList = new FragmentRequestList();
        requestList.mType = type;
        requestList.mOnlyClosed = isOnlyClosed;
        requestList.mModeSelected = modeSelected;
        requestList.mCacheHelper = cacheHelper;
        return requestList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_request_list, container, false);
        mRecyclerView = v.findViewById(R.id.recyclerView);

        // Installed before the attach check, so the scroll toggles have a target even when the
        // rest of the setup is skipped.
        mRvLayoutManager = new DisableScrollLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mRvLayoutManager);

        // The refresh layout, the empty view and the listeners are set up only when this check
        // passes. Otherwise mRefreshLayout and mLinearLayoutEmptyView stay unset.
        if (isFragmentAttachedCorrectly()) {
            mLinearLayoutManager =
                    new LinearLayoutManager(getActivity());

            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Re-runs the unread status check at once on every scroll state change, such
                    // as when a fling settles.
                    checkForStatuses(0);
                }
            });

            mRefreshLayout = v.findViewById(R.id.refreshLayout);
            mRefreshLayout.setColorSchemeResources(
                    R.color.colorPrimary,
                    R.color.colorPrimaryDark
            );

            mRefreshLayout.setOnRefreshListener(() -> {
                // Stops the spinner right away instead of waiting for the load to finish.
                // hideLoadingView does the same for outside callers.
                mRefreshLayout.setRefreshing(false);

                doLoadData();
            });

            mLinearLayoutEmptyView = v.findViewById(R.id.linearLayoutEmptyView);
            // Stays hidden until onSuccessLoadData receives an empty list.
            mLinearLayoutEmptyView.setVisibility(View.GONE);

            // Runs during view creation, so the action must already be set for the demo to appear.
            // With no action set, nothing happens.
            buildDemoNewRequest();
        }

        return v;
    }

    // Shows the status hint for visible items with unread messages located in the upper half of the screen
    private void checkForStatuses(int timeoutTimer) {
        // Posts to the main looper after timeoutTimer milliseconds, so the children are read on a
        // later main-thread turn, not inside the callback that asked for the check.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Visits only the children currently laid out, not the whole data set.
                for (int i = 0; i < mRecyclerView.getChildCount(); ++i) {
                    View view = mRecyclerView.getChildAt(i);
                    RecyclerViewAdapterRequests.ViewHolder holder = (RecyclerViewAdapterRequests.ViewHolder) mRecyclerView.getChildViewHolder(view);

                    if (isFragmentAttachedCorrectly()) {
                        if (holder.request.HasUnreads) {

                            int currentWindowHeight = DeviceHelper.getDeviceHeight(getActivity());
                            // Integer half of the device height. For example, 1920 gives 960: a
                            // row whose bottom edge is at 900 qualifies and one at 1000 does not.
                            // The bottom is measured in the RecyclerView's own coordinates.
                            int modulo = currentWindowHeight / 2;

                            if (view.getBottom() < modulo) {
                                buildDemoStatus(holder);
                            }
                        }
                    }
                }
            }
        }, timeoutTimer);
    }

    public void setFragmentRequestListAction(FragmentRequestListAction fragmentRequestListAction) {
        this.mFragmentRequestListAction = fragmentRequestListAction;
    }

    /**
     * Shows the message only when the fragment passes the attach check. responseObject is not
     * read.
     */
    public void onFailLoadData(RHSResponseObject responseObject, String errorMsg) {
        if (isFragmentAttachedCorrectly()) {
            PSDialogUtils.doShowErrorFromResult(getContext(), errorMsg);
        }
    }

    public void disableLayoutManager() {
        mRvLayoutManager.setScrollEnabled(false);
    }

    public void enableLayoutManager() {
        mRvLayoutManager.setScrollEnabled(true);
    }

    public void onSuccessLoadData(RHSResponseObject result, List<PSRequestListItemModel> models) {
        if (isFragmentAttachedCorrectly()) {

            // For an empty result the previous adapter is left in place and only hidden.
            if (models.size() == 0) {
                mLinearLayoutEmptyView.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);

            } else {
                mLinearLayoutEmptyView.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);

                // Saves the scroll position before the adapter is swapped and restores it
                // afterwards, so a reload does not jump back to the top.
                Parcelable recyclerViewState = mRecyclerView.getLayoutManager().onSaveInstanceState();
                RecyclerViewAdapterRequests recyclerViewAdapter = new RecyclerViewAdapterRequests(getActivity(), models, new RecyclerViewAdapterRequests.AdapterGetValue() {
                    @Override
                    public String getSpecialization(long idSpec) {
                        // Falls back to an empty string when no action is set.
                        return mFragmentRequestListAction == null ? "" : mFragmentRequestListAction.getSpecialization(idSpec);
                    }
                }, mModeSelected, mCacheHelper);
                recyclerViewAdapter.setOnAdapterRequestsClickedListener(new RecyclerViewAdapterRequests.OnAdapterRequestsClickedListener() {
                    @Override
                    public void OnAdapterRequestsClicked(PSRequestListItemModel request) {
                        if (isFragmentAttachedCorrectly()) {
                            if (mModeSelected) {
                                if (mFragmentRequestListListener != null) {
                                    mFragmentRequestListListener.OnSelectRequest(request);
                                }
                            } else {
                                if (mFragmentRequestListListener != null) {
                                    // Doctor items open with the whole model and frame 1. Other
                                    // items open by Id together with mOnlyClosed.
                                    if (request.IsDoctor) {
                                        mFragmentRequestListListener.OnAdapterDoctorRequestsShowDetail(request, 1);
                                    } else {
                                        mFragmentRequestListListener.OnAdapterRequestsShowDetail(request.Id, mOnlyClosed);
                                    }
                                }
                            }
                        }
                    }
                });

                mRecyclerView.setAdapter(recyclerViewAdapter);
                mRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
            }

            // Runs for both empty and non-empty results, followed by the unread count reload.
            doRefreshEvents();

            if (mFragmentRequestListListener!=null) {
                mFragmentRequestListListener.OnReloadUnreadedCount();
            }
        }
    }

    public void doLoadData() {
        if (isFragmentAttachedCorrectly()) {
            // Called here without a null check, so setFragmentRequestListAction must run before
            // any refresh or load.
            mFragmentRequestListAction.doLoadData(mType);
        }
    }

    public void hideLoadingView() {
        mRefreshLayout.setRefreshing(false);
    }

    private void doRefreshEvents() {
        if (isFragmentAttachedCorrectly()) {
            if (mFragmentRequestListAction != null) {
                mFragmentRequestListAction.doRefreshEvents();
            }
        }
    }

    private void buildDemoStatus(RecyclerViewAdapterRequests.ViewHolder viewHolder) {
        if (isFragmentAttachedCorrectly()) {
            if (mFragmentRequestListAction != null) {
                mFragmentRequestListAction.buildDemoStatus(viewHolder);
            }
        }
    }

    private void buildDemoNewRequest() {
        if (isFragmentAttachedCorrectly()) {
            if (mFragmentRequestListAction != null) {
                mFragmentRequestListAction.buildDemoNewRequest();
            }
        }
    }

    /**
     * Implemented by the host to load data and build demo hints. Every call the fragment makes to
     * it, except doLoadData, is skipped when it is unset.
     */
    public interface FragmentRequestListAction {
        void doLoadData(int type);

        void doRefreshEvents();

        void buildDemoStatus(RecyclerViewAdapterRequests.ViewHolder viewHolder);

        void buildDemoNewRequest();

        String getSpecialization(long idSpec);
    }

    /**
     * Receives navigation and unread-count events. Every call site checks it for null first.
     */
    public interface OnFragmentRequestListListener {
        void OnAdapterRequestsShowDetail(long idRequest, boolean mOnlyClosed);

        void OnAdapterDoctorRequestsShowDetail(PSRequestListItemModel request, int frame);

        void OnReloadUnreadedCount();

        void OnSelectRequest(PSRequestListItemModel item);
    }
}
