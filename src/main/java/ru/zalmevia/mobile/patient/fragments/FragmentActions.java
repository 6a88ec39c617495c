/*
 * Shows a paged, pull-to-refresh list of calendar action events, grouped under sticky date
 * headers. loadActions fetches one page at a time by offset and limit and appends it to mModels.
 * The adapter and the section callback read that same list directly. For "NewFile" events,
 * loadFileInfos then fetches file metadata and refreshes the affected rows. Scrolling calls
 * loadPage, which requests the next page near the end of the list. The isLoading flag keeps
 * requests from overlapping, and onRefresh reloads everything from offset zero. Tapping a row
 * opens a file (cached or downloaded), an examination, or an answer screen.
 */
package ru.zalmevia.mobile.patient.fragments;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import ru.zalmevia.mobile.patient.ActivityAnswer;
import ru.zalmevia.mobile.patient.BaseActivity;
import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.adapters.RecyclerActionsSectionItemDecoration;
import ru.zalmevia.mobile.patient.api.RHSControllers.FileController;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnRequestFileComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnRequestFileCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSFileResponseObject;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSLoaderModule.Preloader;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Calendar.CalendarEventModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearch;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.File.FileInfo;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.ktg.ActivityExamination;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments.FragmentBase;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils;

/**
 * Serves as its own refresh listener, so a swipe on mRefreshLayout ends up in onRefresh.
 */
public class FragmentActions extends FragmentBase implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Page size. A response shorter than the requested limit marks the last page.
     */
    private static final int LIMIT_STEP = 30;
    /**
     * Shared by showDialog and die, so the download preloader can be dismissed by the same id it
     * was shown with.
     */
    private static final int PRELOADER_ID = 12345;
    /**
     * Delay in milliseconds before deferred spinner stops and the release of isLoading after a
     * failure.
     */
    private static final int REFRESH_LAYOUT_DELAY = 1000;
    /**
     * The FAB click first jumps here when the list is scrolled further down, so the smooth scroll
     * to the top only covers a short distance.
     */
    private static final int SCROLL_LIMIT_POSITION = 20;

    /**
     * Transparent area around the FAB. Clicks on it are forwarded to the FAB only while the FAB is
     * visible.
     */
    private RelativeLayout mRvFabUnderlay;
    private RecyclerView mActionsRv;
    private ActionsAdapter mAdapter;
    private FloatingActionButton mFab;
    private TextView mNoEventsTv;
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * This is the same list instance the adapter holds. The fragment mutates it and then sends the
     * matching notify calls.
     */
    private ArrayList<ActionEventModel> mModels;

    /**
     * Grows by the number of items each successful page returns, and is set back to 0 by
     * onRefresh.
     */
    private int mOffset; //начало загрузки с бэеда
    /**
     * Set back to LIMIT_STEP before each scroll-triggered page. onRefresh temporarily enlarges it.
     */
    private int mLimit = LIMIT_STEP; //лимит, сколько загрузить записей. Т.к. в сумме может быть сотни записей, загружаем их частями

    /**
     * Once set, loadPage returns immediately and requests no further pages.
     */
    private boolean isLastPage; //загрузили ли все интсрансакции
    private boolean isLoading; //загружаются ли сейчас записи

    /**
     * Position at which the last paging check ran. The same last-visible position cannot trigger a
     * second load. OnFail decrements it so that a later check can retry.
     */
    private int mLastVisibleItemPos;

    private boolean isScrollingToTop; //во время скроллинга к самому верху не следить не предмет изменения точки скроллинга или видимости фаба

    /**
     * Names of files currently being opened or downloaded. Row clicks for these names are ignored.
     */
    Set<String> mFileListLoading;


    public static FragmentActions newInstance() {
        return new FragmentActions();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout. All view lookup and wiring happens in onViewCreated.
        View view = inflater.inflate(R.layout.fragment_actions, container, false);


        return view;
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mActionsRv = v.findViewById(R.id.actions_rv);
        mNoEventsTv = v.findViewById(R.id.textViewNoEvents);

        mRvFabUnderlay = v.findViewById(R.id.rvFabUnderlay);
        // The FAB visibility check keeps taps on the underlay from triggering a scroll while the
        // FAB is hidden or animating away.
        mRvFabUnderlay.setOnClickListener(view ->
        {
            if (mFab != null && mFab.getVisibility() == View.VISIBLE) {
                mFab.performClick();
            }
        });

        mRefreshLayout = v.findViewById(R.id.refreshLayout);
        mRefreshLayout.setColorSchemeResources(
                R.color.colorPrimary,
                R.color.colorPrimaryDark
        );
        mRefreshLayout.setOnRefreshListener(this);

        mFab = v.findViewById(R.id.fab);
        // Example: with 200 items and the first fully visible item at 150, the list jumps to 20
        // and then smooth-scrolls 20 rows to the top.
        mFab.setOnClickListener(view ->
        {
            //если ушли далеко вниз - сначала перейти к SCROLL_LIMIT_POSITION и только потом плавно вверх до конца
            if (mModels.size() > SCROLL_LIMIT_POSITION && ((LinearLayoutManager) mActionsRv.getLayoutManager()).findFirstCompletelyVisibleItemPosition() > SCROLL_LIMIT_POSITION) {
                mActionsRv.scrollToPosition(SCROLL_LIMIT_POSITION);
            }

            // Set before the smooth scroll starts, so onScrolled skips paging and FAB checks
            // during it. The flag is cleared when the scroll state becomes idle.
            isScrollingToTop = true;
            hideFab();
            mActionsRv.smoothScrollToPosition(0);
        });
        mActionsRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Any non-idle state (dragging or settling) rechecks whether another page is
                // needed.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    loadPage();
                } else {
                    isScrollingToTop = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (isScrollingToTop) {
                    return;
                }

                // When the first item is fully visible the list is at the top, so the FAB is
                // hidden.
                if (((LinearLayoutManager) mActionsRv.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0) {
                    hideFab();
                }

                loadPage();
            }
        });

        // Both collections are created before the adapter, which keeps a reference to mModels
        // rather than a copy.
        mModels = new ArrayList<>();
        mFileListLoading = new HashSet<>();

        mAdapter = new ActionsAdapter(getContext(), mModels);

        // The decoration draws a date header wherever the callback reports a section start,
        // reading mModels at draw time.
        RecyclerActionsSectionItemDecoration sectionItemDecoration =
                new RecyclerActionsSectionItemDecoration(getSectionsCallback(mModels));
        mActionsRv.addItemDecoration(sectionItemDecoration);
        mActionsRv.setAdapter(mAdapter);

        // First request with offset 0 and limit 30.
        loadActions();
    }

    /**
     * Loads the next page when the last visible item is within half a screen of the end. Example:
     * 60 items with 10 visible children: a last visible position of 55 gives 55 + 5 = 60 >= 60 and
     * loads. A position of 54 gives 59 and does not.
     */
    public void loadPage() {
        if (isLastPage) {
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) mActionsRv.getLayoutManager();
        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        if (!isLoading && mLastVisibleItemPos != lastVisibleItemPosition) {
            mLastVisibleItemPos = lastVisibleItemPosition;

            if (lastVisibleItemPosition + visibleItemCount / 2 >= totalItemCount) {
                // Undoes any enlargement left by onRefresh, so normal pages stay at 30 items.
                mLimit = LIMIT_STEP;
                // Adds the loading row at index models.size(). Both request callbacks remove it
                // again.
                mAdapter.showFooter();
                loadActions();
            }
        }
    }

    /**
     * исчезновение фаба с анимацией
     */
    private void hideFab() {
        // Runs only while visible. The FAB is made unclickable at once, slid down by its height
        // plus 25dp, and set INVISIBLE when the animation ends.
        if (mFab.getVisibility() == View.VISIBLE) {
            mFab.setClickable(false);
            int offset = mFab.getHeight() + PSCommonUtils.convertDpToPixels(25);
            mFab.animate()
                    .translationY(offset)
                    .setInterpolator(new LinearInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            mFab.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    })
                    .start();
        }
    }

    /**
     * данный callback даёт условия при наступлении которых применяется SectionItemDecoration, задаёт заголовок секции и делает её sticky
     */
    private RecyclerActionsSectionItemDecoration.SectionCallback getSectionsCallback(ArrayList<ActionEventModel> models) {
        // Position 0 always starts a section. Any other position starts one when its date group
        // differs from the previous item's. The footer position equals models.size(), so it fails
        // the bound check and never gets a header.
        return new RecyclerActionsSectionItemDecoration.SectionCallback() {
            @Override
            public boolean isSection(int position) {
                return position == 0
                        || position > 0
                        && position < models.size()
                        && !Objects.equals(getDateBadgeString(models, position), getDateBadgeString(models, position - 1));
            }

            @Override
            public CharSequence getSectionHeader(int position) {
                return getDateBadgeString(models, position);
            }
        };
    }

    /**
     * если список не пустой, то зависимости от позиции получить заголовок секции
     */
    private String getDateBadgeString(ArrayList<ActionEventModel> models, int position) {
        // Returns null for positions outside the list. Objects.equals treats two nulls as equal,
        // so consecutive items without a time stay in one section.
        if (models == null || models.size() <= position || position < 0) {
            return null;
        }

        String time = models.get(position).eventModel.eventTime;

        if (time == null) {
            return null;
        }

        // Parses the event time and converts it to a date-group label, which is used both for
        // header text and for comparison.
        return PSDateUtils.getGroupDateForActions(PSDateUtils.dateStringToCalendar(time), getContext());
    }

    /**
     * A call made while a request is in flight is not queued. It only schedules the refresh
     * spinner to stop after a second, if the load has finished by then.
     */
    private void loadActions() {
        if (isLoading) {
            mRefreshLayout.postDelayed(() ->
            {
                if (!isLoading) {
                    mRefreshLayout.setRefreshing(false);
                }
            }, REFRESH_LAYOUT_DELAY);
            return;
        }
        isLoading = true;

        // Uses the current mOffset and mLimit. After a refresh these cover every item loaded so
        // far.
        CifromedAPI.getInstance(getContext()).Calendar().GetActions(mOffset, mLimit, new OnRequestCollectionComplete<CalendarEventModel>() {
            @Override
            public void OnSuccess(RHSResponseObject result, ArrayList<CalendarEventModel> objects) {
                super.OnSuccess(result, objects);

                // Example: 30 requested and 12 returned means no more pages exist.
                if (objects.size() < mLimit) {
                    isLastPage = true;
                }

                mAdapter.hideFooter();

                // An offset of 0 means a first load or a refresh, so the new page replaces the
                // whole list instead of being appended.
                if (mOffset == 0) {
                    int count = mModels.size();
                    mModels.clear();

                    // The item animator is detached so the old rows vanish without animation. It
                    // is restored with post, after the next layout pass has handled the removal.
                    if (count > 0) {
                        //удаление старых записей без анимации
                        RecyclerView.ItemAnimator animator = mActionsRv.getItemAnimator();
                        mActionsRv.setItemAnimator(null);

                        mAdapter.notifyItemRangeRemoved(0, count);

                        //возвращаем анимацию после полной перерисовки
                        mActionsRv.post(() -> mActionsRv.setItemAnimator(animator));
                    }

                    mRefreshLayout.setRefreshing(false);
                }


                // Advances by the number actually received, not by mLimit, so the next page starts
                // right after the last item held.
                mOffset += objects.size();

                ArrayList<ActionEventModel> models = new ArrayList<>();
                for (CalendarEventModel model : objects) {
                    models.add(new ActionEventModel(model));
                }

                // Each event is wrapped so file metadata can be attached later.
                mModels.addAll(models);

                // Called after the items are in mModels, because updateFileItems finds rows by
                // looking them up in that list.
                loadFileInfos(models);

                // The range starts at the old size. Example: 30 existing plus 30 new gives
                // notifyItemRangeInserted(30, 30).
                mAdapter.notifyItemRangeInserted(mModels.size() - models.size(), models.size());

                updateNoEventsVisibility();

                // Cleared only after the list and the adapter are updated, so loadPage and
                // onRefresh cannot start an overlapping request earlier.
                isLoading = false;
            }

            @Override
            public void OnFail(RHSResponseObject result, String errorDescription) {
                super.OnFail(result, errorDescription);

                // The error dialog and view updates run only while the fragment is attached. The
                // delayed posts below run regardless.
                if (isFragmentAttachedCorrectly()) {
                    PSDialogUtils.doShowErrorFromResult(getContext(), errorDescription);
                    updateNoEventsVisibility();
                    mRefreshLayout.setRefreshing(false);
                }

                mRefreshLayout.postDelayed(() -> mAdapter.hideFooter(), 500);
                // After one second, the decremented position makes the next loadPage see a changed
                // position, so scrolling can retry the failed page. isLoading is released at the
                // same time.
                mRefreshLayout.postDelayed(() ->
                                {
                                    mLastVisibleItemPos--;
                                    isLoading = false;
                                },
                        REFRESH_LAYOUT_DELAY);
            }

            @Override
            public void OnStart(RHSResponseObject result, AsyncTaskBase asyncTaskBase) {

            }
        });

    }

    /**
     * Collects entity ids of "NewFile" events from the given page only. No request is made when
     * the page has none.
     */
    private void loadFileInfos(ArrayList<ActionEventModel> aModels) {
        ArrayList<String> fileIds = new ArrayList<>();
        ArrayList<ActionEventModel> fileEventModels = new ArrayList<>();
        for (ActionEventModel actionModel : aModels) {
            if (actionModel.eventModel.eventType.equals("NewFile")) {
                fileEventModels.add(actionModel);
                fileIds.add(actionModel.eventModel.entityId);
            }
        }
        if (fileIds.isEmpty()) {
            return;
        }

        CifromedAPI.getInstance(getContext()).File().GetFilesInfo(FileController.getClient(), fileIds, true, new OnRequestFileCollectionComplete<FileInfo>() {
            @Override
            public void OnSuccess(RHSFileResponseObject result, ArrayList<FileInfo> objects) {
                super.OnSuccess(result, objects);
                // Matches each returned FileInfo to events by comparing its Name with the event's
                // entityId. Several events with the same id all receive the same info.
                for (int i = 0; i < objects.size(); i++) {
                    for (int j = 0; j < fileEventModels.size(); j++) {
                        FileInfo apiFileInfo = objects.get(i);
                        ActionEventModel actionModel = fileEventModels.get(j);
                        if (actionModel.eventModel.entityId.equals(apiFileInfo.Name)) {
                            actionModel.setFileInfo(apiFileInfo);
                        }
                    }
                }

                // Rebinds the matched rows, so their file title, size and click handler appear.
                mAdapter.updateFileItems(fileEventModels);
            }

            @Override
            public void OnFail(RHSFileResponseObject result, String errorDescription) {
                super.OnFail(result, errorDescription);
            }

            @Override
            public void OnStart(RHSFileResponseObject result, AsyncTaskBase asyncTaskBase) {

            }
        });
    }

    /**
     * The empty-list message is shown whenever mModels holds no items.
     */
    public void updateNoEventsVisibility() {
        if (mModels.isEmpty()) {
            mNoEventsTv.setVisibility(View.VISIBLE);
        } else {
            mNoEventsTv.setVisibility(View.GONE);
        }
    }

    /**
     * Example: with mOffset 60 and mLimit 30, the values become limit 90 and offset 0, so one
     * request reloads all 90 rows. If a load is running, nothing changes and loadActions only
     * schedules the spinner stop.
     */
    @Override
    public void onRefresh() {
        if (!isLoading) {
            mLimit += mOffset;
            mOffset = 0;
        }
        loadActions();
    }

    /**
     * Pairs an event with its file info, which stays null until loadFileInfos fills it. equals is
     * not overridden, so indexOf matches by identity.
     */
    private class ActionEventModel {
        private CalendarEventModel eventModel;
        private FileInfo fileInfo;

        ActionEventModel(CalendarEventModel eventModel) {
            this.eventModel = eventModel;
        }

        public void setFileInfo(FileInfo fileInfo) {
            this.fileInfo = fileInfo;
        }
    }

    /**
     * The item count is the model count plus one while the footer is shown. The footer always sits
     * at index models.size().
     */
    class ActionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        final Context mContext;
        private final ArrayList<ActionEventModel> models;
        private CifromedAPI mApi;
        private boolean isShowFooter;

        private static final int TYPE_ITEM = 1;
        private static final int TYPE_FOOTER = 2;

        public ActionsAdapter(Context context, ArrayList<ActionEventModel> models) {
            this.mContext = context;
            this.models = models;
            mApi = CifromedAPI.getInstance(context);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The view type comes from getItemViewType: positions inside the model list are items,
            // and the extra trailing position is the footer.
            if (viewType == TYPE_ITEM) {
                View contactView = LayoutInflater.from(mContext).inflate(R.layout.calendar_action_item, parent, false);
                return new ItemViewHolder(contactView);
            } else if (viewType == TYPE_FOOTER) {
                View contactView = LayoutInflater.from(mContext).inflate(R.layout.calendar_action_footer, parent, false);
                return new LoadingFooterViewHolder(contactView);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            // The footer position has no model behind it, so nothing is bound for it.
            if (position >= models.size()) {
                return;
            }

            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            ActionEventModel actionModel = models.get(position);
            CalendarEventModel model = actionModel.eventModel;

            Calendar calendar = PSDateUtils.dateStringToCalendarWithTime(model.eventTime);
            // Only the time of day is shown. The date is carried by the section header.
            String timeString = PSDateUtils.calendarToDateString(calendar, "HH:mm");

            holder.mTimeTv.setText(timeString);
            holder.mTitleTv.setText(model.description);

            // Every branch assigns a listener or leaves it null, so a recycled row never keeps the
            // previous row's click action.
            View.OnClickListener listener = null;
            if (model.eventType.equals("NewFile")) {
                FileInfo fileInfo = actionModel.fileInfo;
                // Info not yet loaded, or no match found. The file rows stay hidden and the row
                // has no click action.
                if (fileInfo == null) {
                    holder.mFileTitleTv.setVisibility(View.GONE);
                    holder.mFileSubtitleTv.setVisibility(View.GONE);
                } else {
                    holder.mFileTitleTv.setVisibility(View.VISIBLE);
                    holder.mFileSubtitleTv.setVisibility(View.VISIBLE);

                    String fileName = PSFileUtils.getFileNameWithoutExt(fileInfo.OriginName, fileInfo.Extension);
                    holder.mFileTitleTv.setText(fileName);

                    // The subtitle is the extension, three spaces, then the formatted total size.
                    String subtitleText = fileInfo.Extension + "   " + PSFileUtils.getFormattedFileSize(fileInfo.TotalSize);
                    holder.mFileSubtitleTv.setText(subtitleText);

                    listener = view ->   //пока файл открывается или загружается - блокировать повторные клики
                    {

                        if (mFileListLoading.contains(fileInfo.Name)) {
                            return;
                        }

                        // Without storage permission, the click only requests it with code 1278
                        // and returns. The user has to tap again after granting it.
                        if (!((BaseActivity) mContext).doesHasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            ((BaseActivity) mContext).doCheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1278);
                            return;
                        }

                        // The cache path is built from the original name, the creation date and
                        // the lower-cased extension. An existing file opens at once, and its name
                        // stays blocked for 500 ms against double taps.
                        final File cachedFile = PSFileUtils.getCachedFile(fileInfo.OriginName, PSDateUtils.dateStringToCalendarWithTime(fileInfo.CreateDate), fileInfo.Extension.toLowerCase());
                        if (cachedFile.exists()) {
                            mFileListLoading.add(fileInfo.Name);
                            PSFileUtils.openFileInSystem(getContext(), cachedFile, getContext().getString(R.string.error_no_file));
                            holder.itemView.postDelayed(() -> {
                                mFileListLoading.remove(fileInfo.Name);
                            }, 500);
                        } else {
                            // The name is added before the request and removed in both OnSuccess
                            // and OnFail, so the row becomes tappable again whatever the outcome.
                            final Preloader preloader = CifromedAPI.getPreloader();
                            mFileListLoading.add(fileInfo.Name);
                            mApi.File().GetFile(FileController.getClient(), mContext, fileInfo.Name, "", fileInfo.Extension.toLowerCase(), fileInfo.CreateDate, fileInfo.TotalSize, null, new OnRequestFileComplete() {

                                @Override
                                public void OnSuccess(RHSFileResponseObject result, File object) {
                                    // After the download, the cached file is looked up again from
                                    // the server name and metadata, and updateStorageDirectory is
                                    // called with it before it is opened.
                                    File cacheFile = PSFileUtils.validateCachedFile(fileInfo.Name, fileInfo.OriginName, PSDateUtils.dateStringToCalendarWithTime(fileInfo.CreateDate), fileInfo.Extension);

                                    PSFileUtils.updateStorageDirectory(mContext, cacheFile);

                                    if (isFragmentAttachedCorrectly()) {
                                        PSFileUtils.openFileInSystem(getContext(), cacheFile, mContext.getString(R.string.error_no_file));
                                        // The preloader is dismissed only inside the attached
                                        // check, using the id passed to showDialog in OnStart.
                                        preloader.die(PRELOADER_ID);
                                    }

                                    mFileListLoading.remove(fileInfo.Name);
                                }

                                @Override
                                public void OnFail(RHSFileResponseObject result, String errorDescription) {
                                    super.OnFail(result, errorDescription);

                                    if (isFragmentAttachedCorrectly()) {
                                        PSDialogUtils.doShowErrorFromResult(mContext, errorDescription);
                                        preloader.die(PRELOADER_ID);
                                    }

                                    mFileListLoading.remove(fileInfo.Name);
                                }

                                @Override
                                public void OnStart(RHSFileResponseObject result, AsyncTaskBase asyncTaskBase) {
                                    super.OnStart(result, asyncTaskBase);

                                    // Shows the blocking preloader when the download begins.
                                    // OnSuccess or OnFail dismisses it by the same id.
                                    preloader.showDialog(mContext, PRELOADER_ID);
                                }
                            });
                        }
                    };
                }
            } else {
                holder.mFileTitleTv.setVisibility(View.GONE);
                holder.mFileSubtitleTv.setVisibility(View.GONE);
                // Both examination event types fetch the examination by its numeric entityId on
                // tap, then open it. A failure shows the error from the server.
                if (model.eventType.equals("ExaminationCreated") ||
                        model.eventType.equals("ExaminationAttachment")) {
                    listener = view -> mApi.Examination().GetExamination(Long.parseLong(model.entityId), new OnRequestEntityComplete<MedicalResearch>() {
                        @Override
                        public void OnSuccess(RHSResponseObject result, MedicalResearch object) {
                            super.OnSuccess(result, object);
                            ActivityExamination.showActivity(mContext, object, true);
                        }

                        @Override
                        public void OnFail(RHSResponseObject result, String errorDescription) {
                            super.OnFail(result, errorDescription);

                            PSDialogUtils.doShowErrorFromResult(mContext, errorDescription);
                        }
                    });
                } else {
                    // All other event types treat entityId as a numeric id and open the answer
                    // screen with it.
                    listener = view -> ActivityAnswer.showActivity(mContext, Long.parseLong(model.entityId));
                }
            }

            holder.itemView.setOnClickListener(listener);
        }

        /**
         * Sets the flag before notifying, so getItemCount already includes the footer when the
         * insertion is processed.
         */
        public void showFooter() {
            isShowFooter = true;
            notifyItemInserted(models.size());
        }

        /**
         * The flag check keeps a second call from notifying the removal of a row that is not
         * there.
         */
        public void hideFooter() {
            if (isShowFooter) {
                isShowFooter = false;

                notifyItemRemoved(models.size());
            }
        }

        @Override
        public int getItemCount() {
            return models.size() + (isShowFooter ? 1 : 0);
        }

        /**
         * Any position at or past the model count is the footer. While the footer is shown, that
         * is exactly one position.
         */
        @Override
        public int getItemViewType(int position) {
            if (position < models.size()) {
                return TYPE_ITEM;
            } else {
                return TYPE_FOOTER;
            }
        }

        /**
         * Looks rows up in the fragment's mModels by identity. Events no longer in the list, for
         * example after a refresh cleared it, are skipped.
         */
        public void updateFileItems(ArrayList<ActionEventModel> aModels) {
            for (ActionEventModel model : aModels) {
                int index = mModels.indexOf(model);
                if (index >= 0) {
                    notifyItemChanged(index);
                }
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView mTimeTv, mTitleTv, mFileTitleTv, mFileSubtitleTv;

            public ItemViewHolder(View itemView) {
                super(itemView);
                mTimeTv = itemView.findViewById(R.id.action_time_tv);
                mTitleTv = itemView.findViewById(R.id.title_tv);
                mFileTitleTv = itemView.findViewById(R.id.file_title_tv);
                mFileSubtitleTv = itemView.findViewById(R.id.file_subtitle_tv);
            }
        }

        /**
         * The footer layout only shows loading progress, so nothing is bound to it.
         */
        class LoadingFooterViewHolder extends RecyclerView.ViewHolder {

            public LoadingFooterViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
