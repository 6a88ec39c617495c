/*
 * Builds the patient's main screen: a header for the current profile, a horizontal bar of family
 * members, buttons that start consultation requests, the latest event and promocode cards,
 * optional promotion and virus banners, and a questionnaire status check. The activity-scoped
 * FragmentStartViewModel feeds the banner list and the event/promocode cards through LiveData
 * observers, while family profiles, the medical card and the questionnaire are fetched directly
 * through CifromedAPI callbacks. Each onResume runs reload(), which refreshes the profile header,
 * family list, counters, questionnaire status and events. Loading flags shared between the
 * callbacks decide when the shared preloader may close and keep questionnaire requests from
 * overlapping. A static reference is set on resume and cleared on stop so other code can reach the
 * visible instance.
 */
package ru.zalmevia.mobile.patient.main;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import kotlin.Unit;

import ru.zalmevia.mobile.patient.ActivityActionsHistory;
import ru.zalmevia.mobile.patient.ActivityAnswer;
import ru.zalmevia.mobile.patient.ActivityPrimaryData;
import ru.zalmevia.mobile.patient.BaseActivity;
import ru.zalmevia.mobile.patient.BaseChangeProfileActivity;
import ru.zalmevia.mobile.patient.PSApplication;
import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSLoaderModule.Preloader;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaSurveyModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearch;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.MedicalCard.MedicalCard;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.FamilyProfileInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.main_event.LastEventModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.main_event.LastPromocodeModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.promotionbanners.PromotionBannerItem;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.bases.PSProfile;
import ru.zalmevia.mobile.patient.createconsultationduty.CreateConsultationDutyActivity;
import ru.zalmevia.mobile.patient.createconsultationduty.Duty;
import ru.zalmevia.mobile.patient.createrequest.CreateRequestActivity;
import ru.zalmevia.mobile.patient.doctorlist.DoctorListActivity;
import ru.zalmevia.mobile.patient.doctorlist.telemedcenter.TelemedCenterActivity;
import ru.zalmevia.mobile.patient.doctorprofile.DoctorProfileActivity;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments.FragmentBase;
import ru.zalmevia.mobile.patient.ktg.ActivityAnketa;
import ru.zalmevia.mobile.patient.ktg.ActivityExamination;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.onboarding.OnBoardingActivity;
import ru.zalmevia.mobile.patient.profile.ActivityProfileData;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSFamilyPersonItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSPickerDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.TypefaceSpan2;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.interfaces.IActionDone;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.DeviceHelper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSStringUtils;
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent;
import ru.zalmevia.mobile.patient.ui.common.ViewExtensionsKt;
import ru.zalmevia.mobile.patient.utils.PSLogoutHelper;

public class FragmentStartScreen extends FragmentBase {

    /**
     * Holds the instance between onResume and onStop and is null at other times, so callers of
     * getInstance() must handle null.
     */
    private static FragmentStartScreen mInstance;

    private Button goToFoodCalendarBtn;
    private View mFamilyCabinetBar;
    private TextView mTvName;
    private LinearLayout mLlFamily;
    private PSFamilyPersonItem mFpiCurrentPerson;
    /**
     * Set just before the family request is scheduled and cleared in every completion callback, so
     * doCloseProgressDialog keeps the preloader open while that request is pending.
     */
    private boolean isLoadingFamilyMembers = false;
    private boolean isLoadingCalendarEvents = false;
    private boolean isSmallScreen;
    private View mNoNewEventsView;
    private View mNoNewPromocodesView;
    private View mNewEvents;
    private View mNewPromocodes;
    private HorizontalScrollView mFamilyBar;
    private Button mWriteToSpecialist;
    private Button mWriteToTherapist;
    private Button mWriteToPediatrician;
    private Button mWriteToInfectionist;
    private Button mWriteToGynecologist;
    private TextView mShowEventsHistory;
    FragmentStartViewModel mViewModel;
    private TextView mPromocodeHeader;
    private TextView mPromocodeDescription;
    private TextView mEventHeader;
    private TextView mEventDescription;
    private View mOpenPersonalData;
    CifromedAPI mApi;
    Context mContext;
    /**
     * Questionnaire state computed in loadAnketa: 0 means not yet computed, and 1, 2 and 3 are the
     * results of its scan. openAnketaOrShowDeviceList shows a dialog for 1 or 2, does nothing for
     * 3, and reloads for 0.
     */
    private int mAnketaStatus = 0;
    /**
     * Cached questionnaire id from the medical card. A value of 0 makes getAnketaStatus fetch the
     * medical card again, and reload(true) resets it to 0 after a profile switch.
     */
    private long mUserAnketaId;
    /**
     * Guards both questionnaire requests so that only one runs at a time. Every success, fail and
     * cancel callback clears it, and methods that see it set return at once.
     */
    private boolean isLoadingAnketa;
    /**
     * When true, the next family rebuild scrolls the bar to its last child and then resets this
     * flag to false.
     */
    private boolean scrollToLastAdded;
    private RecyclerView recyclerViewPromotionBanners;
    private ImageView imageViewVirus;
    private TextView textViewVirusTitle;
    private View viewVirusAction;
    private PromotionBannersAdapter promotionBannersAdapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Drives the banner auto-scroll loop. onDestroyView clears its queue so the loop does not
     * outlive the views.
     */
    private Handler handler;
    private View reproductologistBanner;
    private Button makeRequestToReproductologist;

    public static FragmentStartScreen newInstance() {
        return new FragmentStartScreen();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the static reference once the fragment stops makes getInstance() return null
        // until the next onResume.
        mInstance = null;
    }

    @Override
    public void onDestroyView() {
        if (handler != null) {
            // A null token removes every pending callback, which stops the self-rescheduling
            // banner scroll started in startScrollingBanners.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Stores the host activity as the context used by the API calls, dialogs and family items.
        // It is set once here and must be non-null before onCreateView runs.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        View view = layoutInflater.inflate(R.layout.fragment_start_screen_redesign, viewGroup, false);
        // bindViews has to run before the banner and virus blocks below, because those blocks use
        // the views it looks up.
        bindViews(view);

        PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.TAB_MAIN);

        mApi = CifromedAPI.getInstance(mContext);
        handler = new Handler();

        // Scoping the ViewModel to the activity means it outlives this fragment's view and is
        // shared with anything else that asks the same activity for it. Adding it as an observer
        // of the fragment lifecycle lets it react to this fragment's lifecycle events.
        mViewModel = ViewModelProviders.of(getActivity()).get(FragmentStartViewModel.class);
        getLifecycle().addObserver(mViewModel);

        mFamilyCabinetBar = view.findViewById(R.id.rlFamilyCabinet);
        mTvName = view.findViewById(R.id.fio);
        mLlFamily = view.findViewById(R.id.llFamily);
        mFpiCurrentPerson = view.findViewById(R.id.fpiCurrentPerson);
        mNoNewEventsView = view.findViewById(R.id.tv_no_new_events);
        mNoNewPromocodesView = view.findViewById(R.id.tv_no_new_promocodes);
        mNewEvents = view.findViewById(R.id.new_events);
        mNewPromocodes = view.findViewById(R.id.new_promocodes);
        mFamilyBar = view.findViewById(R.id.familyBar);
        mWriteToSpecialist = view.findViewById(R.id.write_to_specialist);
        mWriteToPediatrician = view.findViewById(R.id.write_to_pediatrician);
        mWriteToTherapist = view.findViewById(R.id.write_to_therapist);
        mWriteToInfectionist = view.findViewById(R.id.write_to_infectionist);
        mWriteToGynecologist = view.findViewById(R.id.write_to_gynecologist);
        mShowEventsHistory = view.findViewById(R.id.show_events_history);
        mPromocodeHeader = view.findViewById(R.id.promocode_header);
        mPromocodeDescription = view.findViewById(R.id.promocode_description);
        mEventHeader = view.findViewById(R.id.event_header);
        mEventDescription = view.findViewById(R.id.event_description);
        mOpenPersonalData = view.findViewById(R.id.openPersonalData);

        // True when the available height is under 600 dp, for example on a device that reports 592
        // dp.
        isSmallScreen = getResources().getConfiguration().screenHeightDp < 600;

        // Each consultation button starts its activity with the same extra string, so the started
        // screens receive the same marker from every button on the main page.
        mWriteToSpecialist.setOnClickListener(v -> startActivity(
                CreateRequestActivity.Companion.createIntent(requireActivity(), "EXTRA_IS_FROM_MAINPAGE")));
        mWriteToTherapist.setOnClickListener(v -> startActivity(
                CreateConsultationDutyActivity.createIntent(requireActivity(), Duty.THERAPIST, "EXTRA_IS_FROM_MAINPAGE")));
        mWriteToPediatrician.setOnClickListener(v -> startActivity(
                CreateConsultationDutyActivity.createIntent(requireActivity(), Duty.PEDIATRICIAN, "EXTRA_IS_FROM_MAINPAGE")));
        mWriteToInfectionist.setOnClickListener(v -> startActivity(
                CreateConsultationDutyActivity.createIntent(requireActivity(), Duty.INFECTIONIST, "EXTRA_IS_FROM_MAINPAGE")));
        mWriteToGynecologist.setOnClickListener(v -> startActivity(
                CreateConsultationDutyActivity.createIntent(requireActivity(), Duty.GYNECOLOGIST, "EXTRA_IS_FROM_MAINPAGE")));
        mShowEventsHistory.setOnClickListener(v -> ActivityActionsHistory.showActivity(getContext()));
        mOpenPersonalData.setOnClickListener(v -> {
                    Intent intent = ActivityProfileData.createIntent(requireContext());
                    // REORDER_TO_FRONT brings an existing profile screen forward instead of
                    // stacking a second copy of it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
        );

        if (PSApplication.getInstance().isShowCoronaVirus()) {

            // Builds the title text with part of it set in bold; see createCoronaVirusTitle for
            // how that part is found.
            textViewVirusTitle.setText(createCoronaVirusTitle());

            ViewExtensionsKt.setClipToOutlineCompat(viewVirusAction, true);
            viewVirusAction.setOnClickListener(
                    v -> startActivity(DoctorListActivity.createIntentSpecialization(requireActivity(), 231L))
            );

            // Glide loads the raw resource into the image view, tied to the activity's lifecycle.
            Glide.with(requireActivity())
                    .load(R.raw.corona_virus)
                    .into(imageViewVirus);

        }

        if (PSApplication.getInstance().isShowPromotionBanners()) {

            promotionBannersAdapter = new PromotionBannersAdapter(
                    requireActivity(),
                    item -> {
                        // Banner clicks are routed by numeric type. Type 11 opens the center
                        // screen with the item, type 10 opens a doctor profile, type 2 opens the
                        // item text as a URL, and any other type does nothing.
                        if (item.getType()==11) { // Телемед центр
                            startActivity(TelemedCenterActivity.Companion.createIntent(getContext(), item));
                        }   else if (item.getType()==10) {
                            // The entity id must be numeric text. Otherwise Long.parseLong throws
                            // a NumberFormatException inside the click handler.
                            startActivity(DoctorProfileActivity.createIntent(getContext(), Long.parseLong(item.getEntityId()), false));
                        } else if (item.getType()==2) {
                            Intent openURL = new Intent("android.intent.action.VIEW");
                            openURL.setData(Uri.parse(item.getText()));
                            startActivity(openURL);
                        }
                        // The adapter takes a Kotlin function type, so the Java lambda has to
                        // return Unit.INSTANCE.
                        return Unit.INSTANCE;
                    });

            linearLayoutManager = new LinearLayoutManager(requireActivity(), RecyclerView.HORIZONTAL, false);
            recyclerViewPromotionBanners.setLayoutManager(linearLayoutManager);
            recyclerViewPromotionBanners.setAdapter(promotionBannersAdapter);
            // Turning off nested scrolling lets the horizontal list sit inside the screen's
            // vertical scroller without taking its vertical scroll.
            ViewCompat.setNestedScrollingEnabled(recyclerViewPromotionBanners, false);

            mViewModel.getPromotionBanners().observe(getViewLifecycleOwner(), items -> {
                // An empty or null list hides the carousel entirely. A non-empty list replaces the
                // items and restarts the auto-scroll timer.
                if (items == null || items.isEmpty()) {
                    recyclerViewPromotionBanners.setVisibility(View.GONE);
                } else {
                    promotionBannersAdapter.setItems(items);
                    recyclerViewPromotionBanners.setVisibility(View.VISIBLE);
                    startScrollingBanners();
                }
            });
        }

        if(PSApplication.getInstance().isFoodFessional()) {
            // The food calendar button is looked up and wired only in this mode, so
            // goToFoodCalendarBtn stays null otherwise.
            goToFoodCalendarBtn = view.findViewById(R.id.goToFoodCalendarBtn);
            goToFoodCalendarBtn.setOnClickListener(v -> PSApplication.getInstance().launchFoodDiaryActivity());
        }

        // Registers the event and promocode observer on the view's lifecycle. reload() registers
        // it again on each resume.
        updateEvents();

        return view;
    }

    private void startScrollingBanners() {
        // Clearing pending callbacks first keeps repeated calls, one per banner update, from
        // stacking several scroll loops.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            // Advances one item past the last fully visible one, then wraps around at the end. For
            // example, with 4 items and item 1 the last fully visible, it scrolls to 2; when item
            // 3 is the last fully visible, it scrolls back to 0. If no item is fully visible the
            // position is -1, and the list scrolls to 0.
            if (linearLayoutManager.findLastCompletelyVisibleItemPosition() < promotionBannersAdapter.getItemCount() - 1) {
                recyclerViewPromotionBanners.scrollToPosition(linearLayoutManager.findLastCompletelyVisibleItemPosition() + 1);
            } else {
                recyclerViewPromotionBanners.scrollToPosition(0);
            }

            // Reschedules itself, so the loop repeats every 7000 ms until the handler's queue is
            // cleared.
            startScrollingBanners();

        }, 7000);
    }

    private void bindViews(View view) {
        recyclerViewPromotionBanners = view.findViewById(R.id.recyclerViewPromotionBanners);
        imageViewVirus = view.findViewById(R.id.imageViewVirus);
        textViewVirusTitle = view.findViewById(R.id.textViewVirusTitle);
        viewVirusAction = view.findViewById(R.id.viewVirusAction);
        reproductologistBanner = view.findViewById(R.id.reproductologistBanner);
        makeRequestToReproductologist = view.findViewById(R.id.make_request_to_reproductologist);
    }

    private void updateEvents() {
        // Each emission sets up two cards separately: either the content view or its "no new"
        // placeholder is shown for the promocode and for the event. A null model leaves both cards
        // unchanged.
        mViewModel.getLastEventAndPromocodeAndProductologist().observe(getViewLifecycleOwner(), lastEventAndPromocodeModel -> {
            if (lastEventAndPromocodeModel != null) {

                final LastPromocodeModel lastPromocode = lastEventAndPromocodeModel.getLastPromocode();
                final LastEventModel lastEvent = lastEventAndPromocodeModel.getLastEvent();

                if (lastPromocode != null) {
                    mNoNewPromocodesView.setVisibility(View.GONE);
                    mNewPromocodes.setVisibility(View.VISIBLE);
                    mPromocodeHeader.setText(lastPromocode.getHeaderText());
                    // The promocode description is parsed as HTML, while the event description
                    // further down is set as plain text.
                    mPromocodeDescription.setText(Html.fromHtml(lastPromocode.getDescriptionText()));
                    // The click listener captures this emission's promocode, so the dialog always
                    // shows the promocode that is currently displayed.
                    mNewPromocodes.setOnClickListener(view -> NewPromocodeDialog
                            .getInstance(lastPromocode)
                            .show(getChildFragmentManager(), NewPromocodeDialog.TAG));
                } else {
                    mNoNewPromocodesView.setVisibility(View.VISIBLE);
                    mNewPromocodes.setVisibility(View.GONE);
                }

                if (lastEvent != null) {
                    mNoNewEventsView.setVisibility(View.GONE);
                    mNewEvents.setVisibility(View.VISIBLE);
                    mEventHeader.setText(lastEvent.getHeaderText());
                    mEventDescription.setText(lastEvent.getDescriptionText());
                    mNewEvents.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The two examination event types first fetch the examination by
                            // entity id and open its screen on success, or show an error on
                            // failure. Every other event type opens the answer screen directly
                            // with the same numeric entity id.
                            if (lastEvent.getEventType().equals("ExaminationCreated") || lastEvent.getEventType().equals("ExaminationAttachment")) {

                                mApi.Examination().GetExamination(Long.parseLong(lastEvent.getEntityId()), new OnRequestEntityComplete<MedicalResearch>() {

                                    @Override
                                    public void OnSuccess(RHSResponseObject r, MedicalResearch d) {
                                        super.OnSuccess(r, d);

                                        ActivityExamination.showActivity(mContext, d, true);
                                    }

                                    @Override
                                    public void OnFail(RHSResponseObject r, String errorMessage) {
                                        super.OnFail(r, errorMessage);

                                        PSDialogUtils.doShowErrorFromResult(mContext, errorMessage);
                                    }
                                });

                            } else {
                                ActivityAnswer.showActivity(mContext, Long.parseLong(lastEvent.getEntityId()));
                            }
                        }
                    });
                } else {
                    mNoNewEventsView.setVisibility(View.VISIBLE);
                    mNewEvents.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Finds every family item whose person id matches, moves it to the front of the bar and turns
     * on its badge. runOnUiThread lets any thread call this, and it requires mContext to be an
     * Activity.
     */
    public void updateFamilyMemberEvents(long personId) {
        for (int index = 0; index < mLlFamily.getChildCount(); index++) {

            final PSFamilyPersonItem fp = (PSFamilyPersonItem) mLlFamily.getChildAt(index);
            if (fp.getPersonId() == personId) {
                // Copied into a local so the lambda can capture it, since the loop variable is not
                // effectively final.
                int i = index;
                ((Activity) mContext).runOnUiThread(() -> {
                    mLlFamily.removeViewAt(i);
                    mLlFamily.addView(fp, 0);
                    fp.setBadge(true);
                });
            }
        }
    }

    public static FragmentStartScreen getInstance() {
        return mInstance;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        if (isFragmentAttachedCorrectly()) {
            // Sizing needs the activity's device width, so it runs only once the fragment is
            // correctly attached.
            setFamilyBarWidth(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // reload() runs before the static reference is published, so getInstance() returns this
        // instance only after a reload has been started.
        reload();
        mInstance = this;
    }

    private Spannable createCoronaVirusTitle() {
        String title = getResources().getString(R.string.main_corona_virus_title);
        String titleSpan = getResources().getString(R.string.main_corona_virus_title_span);

        int start = title.indexOf(titleSpan);
        // The span covers the first occurrence of the span text in the title. For the title "Call a
        // doctor now" and the span "doctor", start is 7 and end is 13. The span text must appear
        // in the title, otherwise start is -1 and setSpan throws.
        int end = start + titleSpan.length();

        Typeface typeface = ResourcesCompat.getFont(requireActivity(), R.font.muller_bold);
        TypefaceSpan2 response = new TypefaceSpan2(typeface);
        Spannable spannable = new SpannableStringBuilder(title);
        spannable.setSpan(response, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return spannable;
    }

    private void setFamilyBarWidth(Activity mActivity) {
        // Gives the family bar 60% of the device width and the current-person item 40%. For a
        // width of 1080 px, that is 648 px and 432 px. A width of 0 or less leaves the layout as
        // it is.
        if (mFamilyBar != null) {
            final int deviceWidth = DeviceHelper.getDeviceWidth(mActivity);
            if (deviceWidth > 0) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mFamilyBar.getLayoutParams();
                layoutParams.width = (int) (0.6d * deviceWidth);
                mFamilyBar.setLayoutParams(layoutParams);
                mFpiCurrentPerson.setWidth((int) (deviceWidth * 0.4d));
            }
        }
    }

    private void reload() {
        reload(false);
    }

    /**
     * If no profile has been saved yet, opens the primary data screen and loads nothing. Otherwise
     * it refreshes the family, counters, questionnaire and events. Passing true, as after
     * switching to the main profile, drops the cached questionnaire id and loading flag so the
     * status is fetched again for the new profile.
     */
    final void reload(boolean isJustProfile) {
        if (!PSPreferences.getToken(getContext()).isSavedProfile) {
            ActivityPrimaryData.showActivity(getContext(), true);
        } else {
            getFamilyMembers(isJustProfile);
            ((BaseActivity) getActivity()).requestCounters();
            if (isJustProfile) {
                mUserAnketaId = 0;
                isLoadingAnketa = false;
            }
            getAnketaStatus(false);

            updateEvents();
        }
    }

    private void doRunFamilyProfiles(boolean isJustProfile) {
        // Every terminal callback (success, fail, cancel) clears the family loading flag before
        // trying to close the preloader, so the preloader closes no matter how the request ends.
        CifromedAPI.getInstance(mContext).UserProfile().GetFamilyProfiles(2, new OnRequestCollectionComplete<FamilyProfileInfo>() {
            @Override
            public void OnSuccess(RHSResponseObject r, ArrayList<FamilyProfileInfo> d) {
                super.OnSuccess(r, d);
                // initFamilyMembers runs before the flag is cleared. Its rebuild therefore happens
                // while the preloader is still counted as busy.
                initFamilyMembers(d, isJustProfile);
                isLoadingFamilyMembers = false;
                doCloseProgressDialog(r);
            }

            @Override
            public void OnFail(RHSResponseObject r, String errorMessage) {
                super.OnFail(r, errorMessage);
                PSDialogUtils.doShowErrorFromResult(mContext, errorMessage);
                isLoadingFamilyMembers = false;
                doCloseProgressDialog(r);
            }

            @Override
            public void OnCancel(RHSResponseObject r, AsyncTaskBase t) {
                super.OnCancel(r, t);
                isLoadingFamilyMembers = false;
                doCloseProgressDialog(r);
            }

            @Override
            public void OnStart(RHSResponseObject r, AsyncTaskBase t) {
                super.OnStart(r, t, false);
            }

            @Override
            public void OnResponseReceived(RHSResponseObject r) {

            }
        });
    }

    /**
     * Fills the current-person item from the locally stored profile first, so the header shows
     * data before the network answers. It then schedules the family request. It does nothing if
     * mContext is null.
     */
    private void getFamilyMembers(boolean isJustProfile) {
        if (mContext != null) {

            PSProfile psPreferences = new PSProfile(mContext);

            mFpiCurrentPerson.setIsSmall(false);
            mFpiCurrentPerson.setNameColor(getResources().getColor(R.color.colorFamilyHolderName));
            mFpiCurrentPerson.setId(psPreferences.mId);
            mFpiCurrentPerson.setBadge(false);
            mFpiCurrentPerson.setAvatar(psPreferences.mAvatarUrl);

            if (PSApplication.getInstance().isFoodFessional()){
                // In food mode the full name goes on the person item. In other modes it goes into
                // the separate name text view.
                mFpiCurrentPerson.setFullName(PSStringUtils.getFullFio(
                        psPreferences.mFirstName, psPreferences.mMiddleName, psPreferences.mLastName));
            } else {
                mTvName.setText(PSStringUtils.getFullFio(
                        psPreferences.mFirstName, psPreferences.mMiddleName, psPreferences.mLastName));
            }

            mFpiCurrentPerson.setOnClickListener(view -> ActivityProfileData.showActivity(mContext));

            // In multi-user mode, the status is shown only when the stored profile is the main
            // one. In single-user mode, the status is always hidden.
            if (isMultiUsers()) {
                if (psPreferences.mIsMainProfile) {
                    mFpiCurrentPerson.showStatus(false);
                }
            } else {
                mFpiCurrentPerson.hideStatus();
            }

            // An empty bar gets the add-member button at once, before any family data arrives.
            if (mLlFamily.getChildCount() == 0) {
                addNewMemberButton();
            }

            isLoadingFamilyMembers = true;
            // Posting with a 1 ms delay runs the request after the current main-thread work, with
            // the loading flag already set.
            new Handler().postDelayed(() -> doRunFamilyProfiles(isJustProfile), 1);
        }
    }


    private boolean isMultiUsers() {
        return PSApplication.getInstance().isMultiUsers();
    }

    private void addNewMemberButton() {

        if (!isFragmentAttachedCorrectly()) {
            return;
        }

        // The add button exists only in multi-user mode and is always appended as the last child.
        // Tapping it opens the primary data screen for a result with request code 2.
        if (isMultiUsers()) {
            final PSFamilyPersonItem fpi = new PSFamilyPersonItem(mContext);
            fpi.setImageResource(R.drawable.ic_fam_add);
            fpi.setIsSmall(true);
            fpi.setName(getString(R.string.add_family_member));
            mLlFamily.addView(fpi, mLlFamily.getChildCount());

            fpi.setOnPSFamilyPersonItemListener(personId -> {
                PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.EXTRA_PROFILE_ADD);
                ActivityPrimaryData.showForResult(getActivity(), 2);
            });
        }
    }

    private void initFamilyMembers(ArrayList<FamilyProfileInfo> fpis, boolean isJustProfile) {

        if (!isFragmentAttachedCorrectly()) {
            return;
        }

        PSProfile psPreferences = new PSProfile(mContext);
        final long activeProfileId = psPreferences.mId;
        // The bar is rebuilt only when its child count differs from the number of profiles. The
        // current user is drawn outside the bar, but the add button is inside it. So in multi-user
        // mode, 3 profiles including the current one give 2 person items plus the add button,
        // which is 3 children: the items are reused. A fourth profile makes the counts differ, and
        // the bar is rebuilt.
        boolean needRecreate = mLlFamily.getChildCount() != fpis.size();
        if ((mLlFamily != null) && needRecreate) {
            mLlFamily.removeAllViews();
        }

        // Starts at -1 and is incremented before use, so the first non-current profile reuses
        // child 0. Reuse assumes the bar's children follow the same order as the profile list.
        int childCounter = -1;

        for (final FamilyProfileInfo info : fpis) {

            final boolean isCurrentUser = activeProfileId == info.ProfileId;
            PSFamilyPersonItem fpi;
            if (isCurrentUser) {
                // The current user's data is written into the fixed header item rather than into a
                // bar child.
                fpi = mFpiCurrentPerson;
            } else {
                childCounter++;
                if (needRecreate) {
                    fpi = new PSFamilyPersonItem(mContext);
                } else {
                    fpi = (PSFamilyPersonItem) mLlFamily.getChildAt(childCounter);
                }
            }

            if (isMultiUsers()) {
                if (info.IsMainProfile) {
                    // In multi-user mode, the main profile's status is shown only when that
                    // profile is not the active one. All other profiles have their status hidden.
                    fpi.showStatus(!isCurrentUser);
                } else {
                    fpi.hideStatus();
                }
            } else {
                fpi.hideStatus();
            }

            // A missing sex value is treated as true.
            fpi.setSex(info.Sex != null ? info.Sex : true);
            fpi.setAvatar(info.AvatarUrl, isJustProfile);
            fpi.setId(info.ProfileId);
            fpi.setIsSmall(!isCurrentUser);
            // Only other members can show an unread badge. The current user's badge is always off.
            fpi.setBadge(!isCurrentUser ? info.HasUnreadEvent : false);
            if (isCurrentUser) {
                if (PSApplication.getInstance().isFoodFessional()){
                    fpi.setFullName(PSStringUtils.getFullFio(info.Fio.FirstName, info.Fio.MiddleName, info.Fio.LastName));
                } else {
                    mTvName.setText(PSStringUtils.getFullFio(info.Fio.FirstName, info.Fio.MiddleName, info.Fio.LastName));
                }
            } else {
                fpi.setName(info.Fio.FirstName);
            }

            if (!isCurrentUser) {
                if (mLlFamily != null && needRecreate) {
                    mLlFamily.addView(fpi);
                }

                fpi.setOnPSFamilyPersonItemListener(personId -> {
                    // Switching profile disables touches on start and re-enables them on
                    // completion. The host activity must be a BaseChangeProfileActivity. After the
                    // switch, a non-main profile opens its profile screen, and the main profile
                    // triggers reload(true) on this screen.
                    PSLogoutHelper.changeProfile(mContext, personId, false, new IActionDone() {
                        @Override
                        public void onComplete(boolean result) {
                            ((BaseChangeProfileActivity) getActivity()).doEnableTouches();
                            if (!info.IsMainProfile) {
                                ActivityProfileData.showActivity(getActivity());
                            } else {
                                reload(true);
                            }
                        }

                        @Override
                        public void onStart() {
                            ((BaseChangeProfileActivity) getActivity()).doDisableTouches();
                        }
                    }, false);
                });
            }
        }

        // After a rebuild the add button is appended again, which restores the child count that
        // the next comparison expects.
        if (needRecreate) {
            addNewMemberButton();
        }

        if (scrollToLastAdded) {
            // Posted so that layout has run and the last child has real coordinates. The bar then
            // scrolls to that child's right edge, which is the add button when it exists.
            mFamilyBar.post(new Runnable() {
                @Override
                public void run() {
                    int x = mLlFamily.getChildAt(mLlFamily.getChildCount() - 1).getRight();
                    int y = mLlFamily.getChildAt(mLlFamily.getChildCount() - 1).getTop();
                    mFamilyBar.scrollTo(x, y);
                    scrollToLastAdded = false;
                }
            });
        }
    }

    public void setScrollToLastAdded(boolean scrollToLastAdded) {
        this.scrollToLastAdded = scrollToLastAdded;
    }

    private void doCloseProgressDialog(RHSResponseObject r) {
        // The shared preloader is dismissed only when the request carried a context and no family
        // or calendar load is still marked as running.
        if (r.request.context != null) {
            if (!isLoadingCalendarEvents && !isLoadingFamilyMembers) {
                final Preloader preloader = RHSJavaApi.getPreloader();
                if ((preloader != null) && preloader.isShowing()) {
                    preloader.dismiss();
                }
            }
        }
    }

    /**
     * Needs a Bluetooth adapter and shows an error without one. With status 0, it fetches the
     * status and comes back here through loadAnketa. Status 3 does nothing. Statuses 1 and 2 show
     * a dialog whose only button opens the questionnaire.
     */
    private void openAnketaOrShowDeviceList() {
        if (!isFragmentAttachedCorrectly() || isLoadingAnketa) {
            return;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = null;
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        if (mBluetoothAdapter == null) {
            PSDialogUtils.doShowErrorFromResult(mContext, getString(R.string.bluetooth_module_required_error));
            return;
        }


        if (mAnketaStatus == 0) {
            getAnketaStatus(true);
        } else {
            if (mAnketaStatus != 3) {

                int stringId = 0;
                if (mAnketaStatus == 1) {
                    stringId = R.string.dialog_need_fill_anketa;
                } else if (mAnketaStatus == 2) {
                    stringId = R.string.dialog_need_fill_anketa_need_pregnant;
                }

                new PSPickerDialog.Builder(mContext)
                        .withoutCancelButton()
                        .setButtonsGravity(Gravity.CENTER_HORIZONTAL)
                        .withOkButton(getString(R.string.to_anketa_main_dialog_button), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ActivityAnketa.showActivity(getActivity(), mUserAnketaId, true);
                            }
                        })
                        .withText(stringId)
                        .build()
                        .show();
            }
        }
    }

    /**
     * A two-step load: the medical card supplies the questionnaire id, cached in mUserAnketaId,
     * and loadAnketa then computes the status. Errors are shown only when isOpenAfterLoad is true.
     */
    private void getAnketaStatus(boolean isOpenAfterLoad) {
        if (!isFragmentAttachedCorrectly() || isLoadingAnketa) {
            return;
        }

        // Resetting to 0 first means the status reads as "not computed" until loadAnketa finishes.
        mAnketaStatus = 0;

        RHSJavaApi api = CifromedAPI.getInstance(mContext);

        if (mUserAnketaId == 0) {
            isLoadingAnketa = true;
            api.MedicalCard().GetMedicalCardForPatient(new OnRequestEntityComplete<MedicalCard>() {
                @Override
                public void OnSuccess(RHSResponseObject r, MedicalCard d) {
                    super.OnSuccess(r, d);
                    mUserAnketaId = d.Anketa.userAnketaId;
                    // The flag is cleared before loadAnketa is called, because loadAnketa returns
                    // early while it is set.
                    isLoadingAnketa = false;
                    loadAnketa(isOpenAfterLoad);
                }

                @Override
                public void OnFail(RHSResponseObject r, String errorMessage) {
                    super.OnFail(r, errorMessage);
                    isLoadingAnketa = false;
                    if (isOpenAfterLoad) {
                        PSDialogUtils.doShowErrorFromResult(mContext, errorMessage);
                    }
                }

                @Override
                public void OnCancel(RHSResponseObject r, AsyncTaskBase t) {
                    super.OnCancel(r, t);
                    isLoadingAnketa = false;
                }

                @Override
                public void OnStart(RHSResponseObject r, AsyncTaskBase t) {

                }
            });
        } else {
            loadAnketa(isOpenAfterLoad);
        }
    }

    private void loadAnketa(boolean isOpenAfterLoad) {
        // An id of 0 or less, for example one read from a medical card that has no questionnaire,
        // stops the load, and the status stays 0.
        if (!isFragmentAttachedCorrectly() || (mUserAnketaId <= 0) || isLoadingAnketa) {
            return;
        }

        isLoadingAnketa = true;
        final CifromedAPI api = CifromedAPI.getInstance(mContext);
        api.Anketa().GetUserAnketa(mUserAnketaId, new OnRequestCollectionComplete<AnketaSurveyModel>() {
            @Override
            public void OnSuccess(RHSResponseObject r, ArrayList<AnketaSurveyModel> d) {
                super.OnSuccess(r, d);
                // The first pass finds the id of the PREGNANCY question. Child questions are
                // matched by that id in the second pass. If there is no such question, the id
                // stays 0, and only questions with parent id 0 are checked.
                long pregnantQuestionId = 0;
                for (final AnketaSurveyModel model : d) {
                    if (model.Question.key.equals("PREGNANCY")) {
                        pregnantQuestionId = model.Question.id;
                        break;
                    }
                }

                mAnketaStatus = 0;
                for (final AnketaSurveyModel model : d) {
                    if (model.Question.key.equals("PREGNANCY")) {
                        String stringAnswer = model.Answer.value;
                        // An empty, non-boolean or not-"true" answer (case ignored by
                        // Boolean.valueOf) to the PREGNANCY question sets status 2, and no child
                        // can override it. A "true" answer sets 3 unless a child has already set
                        // 1. An empty child answer sets 1 unless the status is 2. For example,
                        // "true" followed by one empty child gives 3 then 1, and the final status
                        // is 1.
                        if (stringAnswer.isEmpty() || !model.Answer.isBoolean || !Boolean.valueOf(stringAnswer)) {
                            mAnketaStatus = 2;
                        } else {
                            if (mAnketaStatus != 1) {
                                mAnketaStatus = 3;
                            }
                        }
                    } else {
                        if (model.Question.parentId == pregnantQuestionId && model.Answer.value.isEmpty() && mAnketaStatus != 2) {
                            mAnketaStatus = 1;
                        }
                    }
                }

                isLoadingAnketa = false;
                // Only a call made with isOpenAfterLoad set returns to openAnketaOrShowDeviceList
                // once the status is known.
                if (isOpenAfterLoad) {
                    openAnketaOrShowDeviceList();
                }
            }

            @Override
            public void OnFail(RHSResponseObject r, String errorMessage) {
                super.OnFail(r, errorMessage);
                isLoadingAnketa = false;
                if (isOpenAfterLoad) {
                    PSDialogUtils.doShowErrorFromResult(mContext, errorMessage);
                }
            }

            @Override
            public void OnCancel(RHSResponseObject r, AsyncTaskBase t) {
                super.OnCancel(r, t);
                isLoadingAnketa = false;
            }

            @Override
            public void OnStart(RHSResponseObject r, AsyncTaskBase t) {

            }
        });
    }

    public void updateNextEventsCalendar() {
    }

    private void onDiscountItemClick(PromotionBannerItem item) {
        // Type 3 starts onboarding with the stored first name. Any other type opens a bottom sheet
        // for the item on the activity's fragment manager.
        if (item.getType() == 3) {
            String name = PSProfile.getPreferenceProfileFirstName(requireActivity());
            startActivity(OnBoardingActivity.createStartIntent(requireActivity(), name));
        } else {
            PromotionBannerBottomSheetDialog.Companion.newInstance(item)
                    .show(requireActivity().getSupportFragmentManager(), PromotionBannerBottomSheetDialog.Companion.getTAG());
        }
    }
}
