/*
 * Shows one consultation request to a patient in a ViewPager with up to three pages: request
 * details, chat with the doctor, and the protocol. doCreate reads the launch extras, wires the
 * tabs and pager, then doLoadReport fetches the report and, after that, the doctor profile. When
 * the profile call completes, whether it succeeded or failed, a new pager adapter is set, so the
 * fragments are built from the loaded mReport and mDoctorProfile. Fragment callbacks send uploads,
 * examinations and lookups to the server API and refresh the counters afterwards. onActivityResult
 * and onPermissionResult route picked files, camera photos, call results and granted permissions
 * to the request or chat fragment, and read-marking is delayed so it only happens if the user
 * stays on a tab.
 */
package ru.zalmevia.mobile.patient;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import ru.zalmevia.mobile.patient.api.RHSEnums.FileCategory;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PSPubnubMessage;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation.ConsultationSmsModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Examination.ConsultationExaminationsRequestModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationFolders;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationReport;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationRequest;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationTimeline;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearchInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.File.FileInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DoctorProfileForPatientResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DoctorSpecializationsModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.PersonFio;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.doctorprofile.DoctorProfileActivity;
import ru.zalmevia.mobile.patient.ktg.ActivityExamination;
import ru.zalmevia.mobile.patient.ktg.ActivityExaminationList;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.protocol.ProtocolFragment;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSAudioBar;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSPickerDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSSmsView;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabLayout;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.OnTagChooseListener;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSPreferences;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.DBClass;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.PSTableChatHistory;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFile;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFileExecutor;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFileManager;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments.FragmentChat;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments.FragmentRequestRedesign;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCacheHelper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils;
import ru.zalmevia.mobile.webrtc.models.PSCallModel;
import ru.zalmevia.mobile.webrtc.ui.ActivityCall;

/**
 * Экран ответа на запрос с содержимым запроса и внешним чатом
 */

public class ActivityAnswer extends BaseChooseFileActivity implements FragmentRequestRedesign.FragmentRequestValuesListener {

    private static final String TAG = ActivityAnswer.class.getSimpleName();
    private static final int MARK_AS_READED_DELAY = 3000;

    /**
     * Intent extra keys read in doCreate; when EXTRA_ACTIVE_TAB is missing from present extras it
     * defaults to -1, meaning no preferred page.
     */
    public static final String EXTRA_REQUEST_ID = "EXTRA_REQUEST_ID";
    public static final String EXTRA_ACTIVE_TAB = "EXTRA_ACTIVE_TAB";
    public static final String EXTRA_IS_PUSH_MESSAGE = "EXTRA_IS_PUSH_MESSAGE";
    public static final String EXTRA_IS_FROM_CLOSED = "EXTRA_IS_FROM_CLOSED";
    public static final String EXTRA_REQUEST_REDIRECT = "EXTRA_REQUEST_REDIRECT";
    public static final String EXTRA_FROM_PUSH_NOTIFICATION = "EXTRA_FROM_PUSH_NOTIFICATION";

    /**
     * Page indices; they must match the order in which getItem builds fragments and the order tabs
     * are added to mTabLayout: request and chat in doCreate, protocol later in doLoadReport.
     */
    public static final int TAB_REQUEST = 0;
    public static final int TAB_CHAT = 1;
    public static final int TAB_PROTOCOL = 2;
    /**
     * Milliseconds before the SMS dialog closes after a successful send; updateTabs also uses it
     * as the time a user must stay on a tab before it is marked read.
     */
    private static final int SMS_DIALOG_DISMISS_DELAY = 3000;
    private long mRequestId;
    private ViewPager mPager;
    private TabAnswerWChatPagerAdapter mPagerAdapter;
    private ConsultationReport mReport;
    private DoctorProfileForPatientResponse mDoctorProfile;
    /**
     * Set once by getCount the first time a report with chat info and a request is seen, and never
     * cleared afterwards.
     */
    private boolean mIsTabChatEnabled;
    /**
     * Whether the chat tab shows an unread badge; updateTabs reads it to decide whether opening
     * the chat should schedule a mark-as-read.
     */
    private boolean mHaveChatNewEvents = false;
    private PSTabLayout mTabLayout;
    /**
     * Tab index from the intent (-1 when absent from present extras, 0 when the intent has no
     * extras at all); doLoadReport overwrites it with TAB_PROTOCOL for push-notification launches.
     */
    private int mActiveTab;
    /**
     * Seconds copied from the report's TimeOutSeconds and handed to the chat fragment when it is
     * built.
     */
    private int mTimeLeft;
    private boolean mIsFromPush;
    private boolean mIsFromClosed = false;
    private boolean mIsReqiestRedirect = false;
    /**
     * Last index passed to updateTabs.
     */
    private int mSelectedItemIndex;
    private ImageButton mLowerCallButton;
    private ImageButton mAudioCallButton;
    private ImageButton mVideoCallButton;
    private View mOverlayView;
    private RelativeLayout mRlButtonGroup;
    /**
     * -1 until the user selects a page; after that, a report reload reselects this page in
     * preference to mActiveTab.
     */
    private int mCurrentTabPosition = -1;
    /**
     * When true, doLoadReport jumps to the protocol page, and the value is passed to the request
     * fragment when it is created.
     */
    private boolean fromPushNotification = false;

    /**
     * Fragment references are assigned inside the adapter's getItem, so they stay null until the
     * pager builds those pages; most callers null-check them.
     */
    private FragmentChat mFragmentChat;
    private FragmentRequestRedesign mFragmentRequest;
    private ProtocolFragment protocolFragment;

    /**
     * One player shared by every audio file click from the file managers; stopped and released in
     * onDestroy.
     */
    private PSAudioBar mAudioBar;


    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes any activities stacked above an existing instance in the
     * task, so the answer screen ends up on top instead of being pushed again.
     */
    public static void showActivityAtTop(Context context, long requestId) {
        Intent intent = new Intent(context, ActivityAnswer.class);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Only the request id is set, so doCreate falls back to defaults: no active tab (-1), not from
     * push and not from the closed list.
     */
    public static void showActivity(Context context, long requestId) {
        Intent intent = new Intent(context, ActivityAnswer.class);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        context.startActivity(intent);
    }

    /**
     * The extra flag is stored in mIsFromClosed by doCreate.
     */
    public static void showActivity(Activity context, long requestId, boolean isFromClosed) {
        Intent intent = new Intent(context, ActivityAnswer.class);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        intent.putExtra(EXTRA_IS_FROM_CLOSED, isFromClosed);
        context.startActivity(intent);
    }

    /**
     * doCreate passes the request id cast to int as the notification id; the cast keeps only the
     * low 32 bits, so for example an id of 4294967297 becomes 1.
     */
    public static void cancelNotification(Context ctx, int notifyId) {
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notifyId);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts exactly like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before the profile check because doCreate, which this class calls from
        // doOnProfileChange, looks up its views in this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer);
        checkSwitchProfileIfNeededOnCreate();
    }

    /**
     * Main setup, run after the profile check. Order matters: extras are read before
     * cancelNotification uses mRequestId, the pager and tab listeners are attached before the
     * report arrives, and doLoadReport only starts an asynchronous load. The final updateTabs(0)
     * schedules read-marking for the request page, which does nothing if the report has not
     * arrived by then, since each marker returns early on a null report.
     */
    public void doCreate() {

        // Request code 1278 is answered in onPermissionResult, which reloads files and
        // examinations from the report once the permission is granted.
        if (!doesHasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            doCheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1278);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        // Without extras every field keeps its default, so mRequestId is 0 and mActiveTab is 0
        // rather than -1.
        if (getIntent().getExtras() != null) {
            mRequestId = getIntent().getExtras().getLong(EXTRA_REQUEST_ID);
            mActiveTab = getIntent().getExtras().getInt(EXTRA_ACTIVE_TAB, -1);
            mIsFromPush = getIntent().getBooleanExtra(EXTRA_IS_PUSH_MESSAGE, false);
            mIsFromClosed = getIntent().getBooleanExtra(EXTRA_IS_FROM_CLOSED, false);
            mIsReqiestRedirect = getIntent().getBooleanExtra(EXTRA_REQUEST_REDIRECT, false);
            fromPushNotification = getIntent().getBooleanExtra(EXTRA_FROM_PUSH_NOTIFICATION, false);
        }

        mRlButtonGroup = findViewById(R.id.rl_chat_call_button_group);
        mLowerCallButton = findViewById(R.id.chat_lower_call_button);
        mAudioCallButton = findViewById(R.id.audio_call_button);
        mVideoCallButton = findViewById(R.id.video_call_button);
        mOverlayView = findViewById(R.id.selected_overlay);
        mPager = findViewById(R.id.vpRequestChat);
        // With at most three pages a limit of 3 keeps every page alive, so the fragments held in
        // fields stay attached while the user swipes.
        mPager.setOffscreenPageLimit(3);
        // Keeps the tab strip in step with swipes and runs the per-tab logic of updateTabs on each
        // page change.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                stopRecordsPlayback();
            }

            @Override
            public void onPageSelected(int position) {
                // Remembered so that doLoadReport, after a reload, returns the user to the page
                // they were on.
                mCurrentTabPosition = position;
                mTabLayout.selectTab(position);
                updateTabs(position);
                hideKeyboard();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Hidden until a report with chat info arrives; only two tabs are added here, and the
        // protocol tab is appended by doLoadReport when the request qualifies.
        mTabLayout = findViewById(R.id.tab_layout);
        mTabLayout.setVisibility(View.GONE);
        mTabLayout.addTab(R.string.fragment_answer_tab_request);
        mTabLayout.addTab(R.string.fragment_answer_tab_chat);
        // Tab taps move the pager with a smooth scroll, and onPageSelected then does the rest of
        // the switching.
        mTabLayout.setTabChangedListener(new PSTabLayout.OnTabChangedListener() {
            @Override
            public void onChanged(int position) {
                mPager.setCurrentItem(position, true);
            }
        });

        // Clears the status-bar notification posted for this request, whose id is the request id
        // cast to int.
        cancelNotification(getApplicationContext(), (int) mRequestId);
        // Set before anything else, so the caller receives RESULT_OK whenever this screen
        // finishes, including after a failed report load.
        setResult(RESULT_OK);

        mAudioBar = findViewById(R.id.audioBar);

        // The report loads asynchronously; the pager has no adapter until the doctor profile call
        // in doLoadReport completes.
        doLoadReport();
        updateTabs(0);
    }

    /**
     * Closes the keyboard for the whole window and clears the chat input focus; it expects
     * mFragmentChat to be built already, as it is used without a null check.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPager.getRootView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        mFragmentChat.removeInputFocus();
    }

    /**
     * The request id is passed only when the report is marked paid, otherwise 0; mReport must
     * already be loaded.
     */
    public void openExaminationListActivity(ArrayList<MedicalResearchInfo> list) {
        ActivityExaminationList.showActivityForResult(this, list, mReport.PayInfo.IsPaid ? mRequestId : 0, true, false);
    }

    public void doSetActiveFileManager(PSFileManager fileManager) {
        setActiveFileManager(fileManager);
    }

    /**
     * Copies the request fragment's current file ids, appends the new one and sends the whole
     * list, so the server receives every attached id and not only the newest; for example ids [a,
     * b] plus c sends [a, b, c]. Working on a copy leaves the fragment's own list untouched.
     */
    @Override
    public void addFileToReport(String fileId) {
        ArrayList<String> fileIds = new ArrayList<>(mFragmentRequest.getFileIds());
        fileIds.add(fileId);
        setFilesToReport(fileIds);
    }

    /**
     * On success the dialog loses its buttons, shows a success message and closes itself 3000 ms
     * later through the SMS view's postDelayed; on failure the dialog stays open and an error is
     * shown.
     */
    @Override
    public void sendSms(String text, PSPickerDialog dialog, PSSmsView smsView) {
        CifromedAPI.getInstance(this).Consultation().ConsultationSendSms(new ConsultationSmsModel(mReport.Request.Id, text), new OnRequestComplete() {
            @Override
            public void OnSuccess(RHSResponseObject result) {
                super.OnSuccess(result);
                dialog.removeButtons();
                smsView.showSuccessMessage();
                smsView.postDelayed(dialog::dismiss, SMS_DIALOG_DISMISS_DELAY);
            }

            @Override
            public void OnFail(RHSResponseObject result, String message) {
                super.OnFail(result, message);
                PSDialogUtils.doShowErrorFromResult(ActivityAnswer.this, message);
            }
        });
    }

    @Override
    public void onTagsLoaded() {
        // mTagsDictionary comes from the base class; if the request fragment is not built yet,
        // getItem hands it the dictionary when it is created.
        if (mFragmentRequest != null)
            mFragmentRequest.setTagsDictionary(mTagsDictionary);
    }

    @Override
    public void onPlusClicked() {
        doShowFileDialog();
    }

    @Override
    public void setFileManager(PSFileManager fileManager) {
        doSetActiveFileManager(fileManager);
    }

    @Override
    public void onExpandableHeaderListener(ArrayList<MedicalResearchInfo> examinationList) {
        // Without storage permission the list is not opened; the permission is requested with code
        // 1278, whose grant reloads files and examinations instead of opening the list.
        if (doesHasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            openExaminationListActivity(examinationList);
        else
            doCheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1278);
    }


    /**
     * Из справочника получаем специализацию доктора
     */
    @Override
    public void getDoctorSpecialization(Long specializationId) {
        // Two chained requests: the specialization entry, looked up by the report's
        // TargetDoctorSpecializationId, supplies the doctor's PersonId, which is then used to
        // fetch that doctor's profile. Name, person id, specialization id and profile go to the
        // request fragment together. A null first result ends the chain without any update. Empty
        // OnStart overrides mean the base start behaviour does not run for these calls.
        CifromedAPI.getInstance(this).UserProfile().GetDoctorSpecialization(mReport.Request.TargetDoctorSpecializationId,
                new OnRequestEntityComplete<DoctorSpecializationsModel>() {
                    @Override
                    public void OnSuccess(RHSResponseObject response, DoctorSpecializationsModel result) {
                        super.OnSuccess(response, result);
                        if (result != null) {
                            String specialization = result.Name;
                            long personId = result.PersonId;
                            long specId = result.SpecializationId;
                            CifromedAPI.getInstance(ActivityAnswer.this).UserProfile().GetDoctorProfileForPatient(result.PersonId, new OnRequestEntityComplete<DoctorProfileForPatientResponse>() {
                                @Override
                                public void OnSuccess(RHSResponseObject response, DoctorProfileForPatientResponse result) {
                                    super.OnSuccess(response, result);
                                    mFragmentRequest.setDoctorProfileForPatient(specialization, personId, specId, result);
                                }

                                @Override
                                public void OnStart(RHSResponseObject response, AsyncTaskBase task) {
                                }
                            });
                        }
                    }

                    @Override
                    public void OnStart(RHSResponseObject response, AsyncTaskBase task) {
                    }
                });
    }

    @Override
    public void getTimeLine(long requestId) {
        // A non-null timeline is forwarded to the request fragment; a null one is ignored.
        CifromedAPI.getInstance(this).Consultation().GetTimeLine(requestId, new OnRequestCollectionComplete<ConsultationTimeline>() {
            @Override
            public void OnSuccess(RHSResponseObject response, ArrayList<ConsultationTimeline> result) {
                super.OnSuccess(response, result);
                if (result != null) {
                    mFragmentRequest.loadTimeLine(result);
                }
            }
        });
    }

    @Override
    public String setSpecialization(Long specializationId) {
        // The title is read from the cached specialization dictionary table by the report's
        // TargetSpecializationId, shown in the request fragment under the spinner label, and also
        // returned; mReport must be loaded.
        String specializationTitle = PSCacheHelper.getDictionaryTableItemByID(this,
                DBClass.getDictionaryTableNameByKey(PSCacheHelper.getDictionarySpecializationsRequestsKeyForPatient()),
                mReport.Request.TargetSpecializationId).fc_title;
        mFragmentRequest.setDoctormPsic(getString(R.string.DoctorListSpinnerLabel), specializationTitle);
        return specializationTitle;
    }

    @Override
    public void OnDoctorClick(long doctorId, long doctorProfileId) {
        // Opens the doctor profile screen for doctorId.
        startActivity(DoctorProfileActivity.createIntent(this, doctorId, false));
    }

    @Override
    public void OnPatientClick(long patientId) {

    }

    @Override
    public void addExaminationsToReport(ArrayList<MedicalResearchInfo> examinationsList) {
        setExaminationsToReport(examinationsList);
    }

    @Override
    public void showActivityExamination(MedicalResearchInfo medicalResearchInfo, boolean isFromRequest) {
        ActivityExamination.showActivity(this, medicalResearchInfo, isFromRequest);
    }

    /**
     * The no-argument form clears fromPushNotification, so an ordinary reload does not jump to the
     * protocol page.
     */
    public void updateState() {
        updateState(false);
    }

    public void updateState(boolean fromPushNotification) {
        this.fromPushNotification = fromPushNotification;
        doLoadReport();
    }

    @Override
    protected void onDestroy() {
        // Releases the audio player before the activity goes away; the bar may be null if doCreate
        // never ran.
        if (mAudioBar != null)
            mAudioBar.stopAndRelease();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picked files; codes 255, 256 and 257 end up on the request page and 258, 259 and 260 in
        // the chat, a split that addFile decides by code.
        if ((requestCode == 257
                || requestCode == 260)
                && resultCode == RESULT_OK)
            handleFileResult(data, requestCode);

        if ((requestCode == 255
                || requestCode == 258)
                && resultCode == RESULT_OK)
            handleFileResult(data, requestCode);

        // Фотографии с камеры!!!
        if ((requestCode == 256
                || requestCode == 259)
                && resultCode == RESULT_OK) {
            // Camera capture succeeded: after 100 ms the photo is looked up at the path built from
            // the camera file name saved in preferences, and addFile routes it by request code.
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Uri photoFileUri = PSFileUtils.getPhotoFileUri(ActivityAnswer.this, Environment.DIRECTORY_PICTURES, PSPreferences.getCameraFileName(ActivityAnswer.this), "doctisApplication");
                    File photoFile = new File(photoFileUri.getPath());
                    addFile(photoFile, requestCode);
                }
            }, 100);
        }
        // Capture cancelled or failed: the file at the same camera path is deleted so no empty or
        // partial photo is left behind.
        if ((requestCode == 256
                || requestCode == 259)
                && resultCode != RESULT_OK) {
            Uri photoFileUri = PSFileUtils.getPhotoFileUri(ActivityAnswer.this, Environment.DIRECTORY_PICTURES, PSPreferences.getCameraFileName(ActivityAnswer.this), "doctisApplication");
            File photo = new File(photoFileUri.getPath());
            PSFileUtils.removeFile(photo.getAbsolutePath());
        }
        // Call result. RESULT_OK or 1 posts the call's length in ms (ActivityCall's callResult) to
        // the chat, unless it is -1. Code 1 also offers a recall and needs data with "CallType" present. The value
        // "Video", compared without case, means video, and anything else means audio.
        if (requestCode == 301) {
            if (resultCode == RESULT_OK || resultCode == 1) {
                if (data != null) {
                    long callDuration = data.getLongExtra("callResult", -1);
                    if (callDuration != -1) {
                        sendNotificationInChat(callDuration);
                    }
                }
                if (resultCode == 1) {
                    String callType = data.getStringExtra("CallType");
                    boolean isVideo = callType.equalsIgnoreCase("Video");

                    PSCommonUtils.showAlertDialog(
                            this, null, getString(R.string.video_recall_offer),
                            null, getString(R.string.video_calling_recall),
                            (dialog, which) -> recall(isVideo),
                            getString(R.string.video_calling_cancel),
                            null);
                }
            }
            // Result 315 shows the busy status text in a dialog whose only button closes this
            // screen, and posts a zero-length call notification to the chat.
            if (resultCode == 315 && data != null) {
                String statusText = data.getStringExtra("busyStatusResult");
                new PSPickerDialog.Builder(this)
                        .withText(statusText)
                        .withOkButton(v -> ActivityAnswer.this.finish())
                        .withoutCancelButton()
                        .setCanceledOnTouchOutside(false)
                        .build().show();
                sendNotificationInChat(0);
            }
        }

        // Code 8 returns an updated examination selection, applied to the request fragment only
        // when data and the fragment exist.
        if (requestCode == 8
                && resultCode == RESULT_OK
                && data != null && mFragmentRequest != null)
            mFragmentRequest.updateExaminationList(data);
    }

    @Override
    protected void onPermissionResult(int requestCode, boolean isResultOk) {
        // Code 1278 grants reload files and examinations from the report, but only once both the
        // report and the request fragment exist.
        if (requestCode == 1278 && isResultOk && mFragmentRequest != null && mReport != null) {
            initFilesFromReport(mReport.Request.Folders);
            initExaminationsFromReport(mReport.Examinations);
        }
        // The other codes are handled here only while the chat page is showing; on any other page
        // the result goes to the base class, including a 1278 result already handled above.
        if (mPager.getCurrentItem() == TAB_CHAT) {
            if (requestCode == 1273 && mFragmentRequest != null)
                mFragmentRequest.loadDataAndInit(isResultOk);
            if (requestCode == 1282 && mFragmentChat != null)
                mFragmentChat.onGalleryClick();
            if (requestCode == 1281 && mFragmentChat != null)
                mFragmentChat.onFolderClick();
            if (requestCode == 1277 && mFragmentChat != null)
                mFragmentChat.onCameraClick();
        } else {
            super.onPermissionResult(requestCode, isResultOk);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A new adapter is set after state restore; in the new instance mReport is still null, so
        // getCount reports a single page until doLoadReport runs.
        mPagerAdapter = new TabAnswerWChatPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen marks the chat read again once a report exists;
        // doMarkChatAsReaded itself acts only when the chat page is showing.
        if (mReport != null)
            doMarkChatAsReaded();
    }

    @Override
    public void showFiles() {
        if (mFragmentRequest != null)
            mFragmentRequest.showFiles();
    }


    /**
     * Refreshes the file and call counters of the request page; called after each upload, delete
     * or examination change, on both success and failure.
     */
    @Override
    public void setCountFiles() {
        if (mFragmentRequest != null) {
            mFragmentRequest.updateFilesExpandableView();
            mFragmentRequest.updateCallsExpandableView();
        }
    }

    @Override
    public void onFileManagesAddFileDone(RHSResponseObject result, PSFile psFile) {
        // An upload finished in a file manager is attached to this request by its file id.
        addFileToReport(psFile.getFileId());
    }

    @Override
    protected void doOnProfileChange() {
        // A profile switch reruns the complete setup for the new profile.
        doCreate();
    }

    @Override
    protected void doOnProfileChangeFail(String message) {
        PSDialogUtils.doShowErrorFromResult(getBaseContext(), message);
    }

    /**
     * A single pick arrives in getData, a multiple pick in ClipData; getData wins if both are set.
     * Each URI is turned into a File by generateFile, and null results or null clip items are
     * skipped without notice.
     */
    private void handleFileResult(Intent data, int requestCode) {
        if (data.getData() != null) {
            File newFile = PSFileUtils.generateFile(ActivityAnswer.this, data.getData());
            if (newFile != null)
                addFile(newFile, requestCode);
        } else if (data.getClipData() != null) {
            ClipData clipData = data.getClipData();
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                if (item != null) {
                    File newFile = PSFileUtils.generateFile(ActivityAnswer.this, item.getUri());
                    if (newFile != null)
                        addFile(newFile, requestCode);
                }
            }
        }
    }

    /**
     * On the request page, protocol, in-progress and consilium are marked read only if the page is
     * still current after 3000 ms; for example a user who swipes to the chat after one second
     * marks nothing. Other pages switch the window to adjust-resize so the keyboard does not cover
     * the chat input. The chat page schedules its own delayed mark-as-read only while unread
     * events are flagged.
     */
    private void updateTabs(int index) {
        mSelectedItemIndex = index;
        if (index == TAB_REQUEST) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPager.getCurrentItem() == TAB_REQUEST) {
                        doMarkProtocolAsRead();
                        doMarkInProgressAsRead();
                        doMarkConsiliumAsRead();
                    }
                }
            }, SMS_DIALOG_DISMISS_DELAY);

        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        if (index == TAB_CHAT && mHaveChatNewEvents) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPager.getCurrentItem() == TAB_CHAT) {
                        doMarkChatAsReaded();
                    }
                }
            }, SMS_DIALOG_DISMISS_DELAY);
        }
    }

    /**
     * Codes 255 to 257 add the file to the request page after a tag is chosen. Other codes attach
     * it to the chat, but only if a MIME type can be derived from the file extension; a null or
     * empty type drops the file silently. The category is computed once, before the tag dialog
     * opens.
     */
    private void addFile(File file, int requestCode) {
        if (requestCode == 256
                || requestCode == 257
                || requestCode == 255) {
            if (mFragmentRequest != null)
                openTagDialog(new OnTagChooseListener() {
                    @Override
                    public void onChoose(int tag, String tagName) {
                        mFragmentRequest.addFileToRequest(file, tag);
                    }
                });
        } else {
            String mimeType = PSFileUtils.getMimeTypeByExtension(this, file);
            if (mimeType == null || mimeType.equals("")) {
                return;
            }
            final FileCategory[] category = {PSFileUtils.getFileCategory(mimeType)};
            openTagDialog(new OnTagChooseListener() {
                @Override
                public void onChoose(int tag, String tagName) {
                    mFragmentChat.attachFile(category[0], file, tag);
                }
            });
        }
    }


    private void doMarkProtocolAsRead() {

        // Nothing to mark until the report has a protocol.
        if (mReport == null
                || mReport.Protocol == null)
            return;

        CifromedAPI api = CifromedAPI.getInstance(this);
        api.Counter().ProtocolMarkAsReaded(mReport.Protocol.Id, api.Counter().getAppTypePatient(), new OnRequestComplete() {
            @Override
            public void OnStart(RHSResponseObject response, AsyncTaskBase task) {
                // The shared preloader is dismissed as soon as the call starts, so this background
                // marking does not keep a loading indicator on screen.
                CifromedAPI.getPreloader().dismiss();
            }
        });
    }

    private void doMarkInProgressAsRead() {
        // Only the report is checked; its Request is used directly.
        if (mReport == null)
            return;

        CifromedAPI api = CifromedAPI.getInstance(this);
        api.Counter().MarkAsReadedRequestInProgress(mReport.Request.Id, api.Counter().getAppTypePatient(), new OnRequestComplete() {
            @Override
            public void OnStart(RHSResponseObject response, AsyncTaskBase task) {
                CifromedAPI.getPreloader().dismiss();
            }
        });
    }

    private void doMarkConsiliumAsRead() {
        if (mReport == null)
            return;

        CifromedAPI api = CifromedAPI.getInstance(this);
        api.Counter().ConsultationConciliumMarkAsReaded(mReport.Request.Id, api.Counter().getAppTypePatient(), new OnRequestComplete() {
            @Override
            public void OnStart(RHSResponseObject response, AsyncTaskBase task) {
                CifromedAPI.getPreloader().dismiss();
            }
        });
    }

    /**
     * Acts only while the chat page is current and needs mReport loaded. The app type is the
     * literal "patientApp" here, not getAppTypePatient. Success clears the unread flag and badge;
     * failure leaves them as they were.
     */
    private void doMarkChatAsReaded() {
        if (mPager.getCurrentItem() == TAB_CHAT) {
            CifromedAPI.getInstance(this).Counter().ConsultationChatMarkAsReaded(mReport.Request.Id, "patientApp", new OnRequestComplete() {
                @Override
                public void OnStart(RHSResponseObject response, AsyncTaskBase task) {
                    CifromedAPI.getInstance(ActivityAnswer.this);
                    CifromedAPI.getPreloader().dismiss();
                }

                @Override
                public void OnSuccess(RHSResponseObject response) {
                    super.OnSuccess(response);
                    setIsChatHasNewMessages(false);
                }

                @Override
                public void OnFail(RHSResponseObject response, String message) {
                    super.OnFail(response, message);
                }

            });
        }
    }

    /**
     * Starts a new call of the same kind through the chat fragment, if it exists.
     */
    private void recall(boolean isVideo) {
        if (mFragmentChat != null)
            mFragmentChat.startVideoCall(isVideo);
    }

    private void sendNotificationInChat(long callResult) {
        // Skipped when the chat fragment is missing or not attached, so a call result can be lost
        // if the chat page is gone.
        if (mFragmentChat != null && mFragmentChat.isAdded()) {
            mFragmentChat.sendNotification(callResult);
        }
    }


    /**
     * Opens the audio and video call buttons over a dimmed overlay. If the keyboard is accepting
     * text it is hidden first and the animations start 100 ms later. Every button and the overlay
     * close the group; the audio and video buttons then start a call of their type.
     */
    private void showButtonGroup() {
        long showButtonsDelay = 0;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {
            hideKeyboard();
            showButtonsDelay = 100;
        }
        mFragmentChat.hideCallButton();
        mRlButtonGroup.setVisibility(View.VISIBLE);
        mOverlayView.setClickable(true);
        mOverlayView.setVisibility(View.VISIBLE);
        mOverlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideButtonGroup();
            }
        });

        mLowerCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideButtonGroup();
            }
        });
        mVideoCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideButtonGroup();
                mFragmentChat.startVideoCall(true);
            }
        });
        mAudioCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideButtonGroup();
                mFragmentChat.startVideoCall(false);
            }
        });

        // Offsets from each button to the lower call button; animating from that offset to 0 makes
        // the button fly out of the lower button. For example, with the lower button at x 500 and
        // the video button at x 300, the video button starts 200 px to the right and slides into
        // place.
        float fromXVideoDelta = mLowerCallButton.getX() - mVideoCallButton.getX();
        float fromYVideoDelta = mLowerCallButton.getY() - mVideoCallButton.getY();
        TranslateAnimation videoAnimation = new TranslateAnimation(fromXVideoDelta, 0,
                fromYVideoDelta, 0);
        videoAnimation.setInterpolator(new AccelerateInterpolator());
        videoAnimation.setDuration(300);

        float fromXAudioDelta = mLowerCallButton.getX() - mAudioCallButton.getX();
        float fromYAudioDelta = mLowerCallButton.getY() - mAudioCallButton.getY();
        TranslateAnimation audioAnimation = new TranslateAnimation(fromXAudioDelta, 0,
                fromYAudioDelta, 0);
        audioAnimation.setInterpolator(new AccelerateInterpolator());
        audioAnimation.setDuration(300);

        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        AnimationSet animationSetVideo = new AnimationSet(false);
        animationSetVideo.addAnimation(videoAnimation);
        animationSetVideo.addAnimation(fadeInAnimation);
        animationSetVideo.setStartOffset(showButtonsDelay);
        // The button ignores taps while moving and becomes clickable only once the animation ends.
        animationSetVideo.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mVideoCallButton.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mVideoCallButton.setClickable(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        AnimationSet animationSetAudio = new AnimationSet(false);
        animationSetAudio.addAnimation(audioAnimation);
        animationSetAudio.addAnimation(fadeInAnimation);
        animationSetAudio.setStartOffset(showButtonsDelay);
        animationSetAudio.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mAudioCallButton.setClickable(false);

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAudioCallButton.setClickable(true);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mAudioCallButton.startAnimation(animationSetAudio);
        mVideoCallButton.startAnimation(animationSetVideo);
        mOverlayView.startAnimation(fadeInAnimation);
    }

    /**
     * Reverses showButtonGroup: listeners are removed first, so taps during the closing animation
     * do nothing, and each button slides from its place back onto the lower call button while
     * fading out.
     */
    private void hideButtonGroup() {

        mOverlayView.setClickable(false);
        mOverlayView.setOnClickListener(null);
        mLowerCallButton.setOnClickListener(null);
        mAudioCallButton.setOnClickListener(null);
        mVideoCallButton.setOnClickListener(null);


        float fromXVideoDelta = mLowerCallButton.getX() - mVideoCallButton.getX();
        float fromYVideoDelta = mLowerCallButton.getY() - mVideoCallButton.getY();
        TranslateAnimation videoAnimation = new TranslateAnimation(0, fromXVideoDelta,
                0, fromYVideoDelta);
        videoAnimation.setInterpolator(new DecelerateInterpolator());
        videoAnimation.setDuration(300);

        float fromXAudioDelta = mLowerCallButton.getX() - mAudioCallButton.getX();
        float fromYAudioDelta = mLowerCallButton.getY() - mAudioCallButton.getY();
        TranslateAnimation audioAnimation = new TranslateAnimation(0, fromXAudioDelta,
                0, fromYAudioDelta);
        audioAnimation.setInterpolator(new DecelerateInterpolator());
        audioAnimation.setDuration(300);

        Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        AnimationSet animationSetVideo = new AnimationSet(false);
        animationSetVideo.addAnimation(videoAnimation);
        animationSetVideo.addAnimation(fadeOutAnimation);

        AnimationSet animationSetAudio = new AnimationSet(false);
        animationSetAudio.addAnimation(audioAnimation);
        animationSetAudio.addAnimation(fadeOutAnimation);

        mAudioCallButton.startAnimation(animationSetAudio);
        mVideoCallButton.startAnimation(animationSetVideo);
        mOverlayView.startAnimation(fadeOutAnimation);

        // The 300 ms wait equals the animation duration; only then is the group hidden, the
        // overlay removed and the chat's own call button shown again, and changing one value
        // without the other makes the group vanish too early or too late.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mRlButtonGroup.setVisibility(View.INVISIBLE);
                mOverlayView.setVisibility(View.GONE);
                mFragmentChat.showCallButton();
            }
        }, 300);
    }

    /**
     * A request status of 2 counts as the protocol stage; without storage permission the fragment
     * receives null instead of the list.
     */
    private void initExaminationsFromReport(ArrayList<MedicalResearchInfo> examinationList) {
        if (mFragmentRequest != null) {
            boolean isProtocolStage = false;

            if (mReport.Request.Status == 2)
                isProtocolStage = true;

            if (!doesHasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                mFragmentRequest.initExaminationsFromReport(null, isProtocolStage);
            } else {
                mFragmentRequest.initExaminationsFromReport(examinationList, isProtocolStage);
            }
        }
    }

    /**
     * Returns null until the first report has loaded.
     */
    public ConsultationRequest getRequest() {
        if (mReport != null)
            return mReport.Request;
        else
            return null;
    }


    /**
     * A new listener is built on each call. An audio click shows the shared bar, links it to the
     * request fragment's playback listener when there is one, and loads the file.
     */
    @Override
    public PSFileManager.FileEventListener getFileEventListener() {
        return new PSFileManager.FileEventListener() {
            @Override
            public void OnAudioFileClicked(PSFile psFile) {
                mAudioBar.setVisibility(View.VISIBLE);
                if (mFragmentRequest != null)
                    mAudioBar.setPlaybackListener(mFragmentRequest.playbackListener);
                mAudioBar.loadAudio(psFile.getFile(), psFile.getName());
            }

            // The file is shown as LOADING while the delete runs. Success or a 404 response
            // removes its view and recounts; any other failure returns it to READY. An error
            // dialog is shown for every failure, 404 included.
            @Override
            public void OnDeleteFile(final PSFileManager manager, final PSFile file) {
                final ArrayList<String> ids = new ArrayList<>();
                ids.add(file.getFileId());

                file.setState("LOADING");

                CifromedAPI.getInstance(ActivityAnswer.this).Consultation().DeleteConsultationFiles(mRequestId, ids, new OnRequestComplete() {
                    @Override
                    public void OnSuccess(RHSResponseObject result) {
                        super.OnSuccess(result);
                        manager.removeFileView(file, true);
                        setCountFiles();
                    }

                    @Override
                    public void OnFail(RHSResponseObject response, String message) {
                        super.OnFail(response, message);
                        PSDialogUtils.doShowErrorFromResult(ActivityAnswer.this, message);

                        if (response.code == 404) {
                            manager.removeFileView(file, true);
                            setCountFiles();
                        } else
                            file.setState("READY");
                    }

                    @Override
                    public void OnStart(RHSResponseObject response, AsyncTaskBase task) {
                    }
                });
            }
        };
    }

    public void doShowFileDialog() {
        showFileDialog();
    }

    private void stopRecordsPlayback() {

    }

    private void setFilesToReport(ArrayList<String> fileIds) {
        // Files are attached to the "FolderOther" folder; counters are refreshed whether the call
        // succeeds or fails.
        CifromedAPI.getInstance(this).Consultation().AddFilesToRequest(mRequestId, "FolderOther", fileIds, new OnRequestComplete() {
            @Override
            public void OnSuccess(RHSResponseObject result) {
                super.OnSuccess(result);
                setCountFiles();
            }

            @Override
            public void OnFail(RHSResponseObject result, String message) {
                super.OnFail(result, message);
                setCountFiles();
            }
        });
    }

    /**
     * Sends only the ids of the given examinations; an empty list sends an empty id list.
     */
    private void setExaminationsToReport(ArrayList<MedicalResearchInfo> examinations) {
        ArrayList<Long> ids = new ArrayList<>();

        for (MedicalResearchInfo info : examinations) {
            ids.add(info.Id);
        }

        ConsultationExaminationsRequestModel model = new ConsultationExaminationsRequestModel(mRequestId, ids);
        CifromedAPI.getInstance(this).Consultation().AddExaminationsToRequest(model, new OnRequestComplete() {
            @Override
            public void OnSuccess(RHSResponseObject result) {
                super.OnSuccess(result);
                setCountFiles();
            }

            @Override
            public void OnFail(RHSResponseObject result, String message) {
                super.OnFail(result, message);
                PSDialogUtils.doShowErrorFromResult(ActivityAnswer.this, message);
                setCountFiles();
            }
        });
    }

    /**
     * On success the report, timeout and title are stored, then the doctor profile is fetched. Its
     * OnComplete, which runs after success or failure, sets a new adapter, picks the page, applies
     * the unread flag, and feeds the report, files and examinations to the request fragment. A
     * failed report load shows the error and closes the screen.
     */
    private void doLoadReport() {
        CifromedAPI.getInstance(this).Consultation().GetReport(mRequestId, new OnRequestEntityComplete<ConsultationReport>() {
            @Override
            public void OnSuccess(RHSResponseObject response, ConsultationReport result) {
                if (result != null) {
                    mReport = result;
                    mTimeLeft = result.TimeOutSeconds;
                    if (result.Request != null) {
                        if (result.Request.Subject != null)
                            getSupportActionBar().setTitle(result.Request.Subject);
                        // Same condition under which getCount returns 3; the null check keeps a
                        // reload from adding a second protocol tab.
                        if (mReport.Request.Status == 2 && mReport.Examinations.isEmpty()) {
                            if (mTabLayout.getTab(TAB_PROTOCOL) == null)
                                mTabLayout.addTab(R.string.fragment_answer_tab_protocol);
                        }

                        CifromedAPI.getInstance(ActivityAnswer.this).UserProfile().GetDoctorProfileForPatient(mReport.Request.DoctorInfo.PersonId,
                                new OnRequestEntityComplete<DoctorProfileForPatientResponse>() {
                                    @Override
                                    public void OnSuccess(RHSResponseObject response, DoctorProfileForPatientResponse result) {
                                        mDoctorProfile = result;
                                    }

                                    @Override
                                    public void OnFail(RHSResponseObject response, String message) {
                                        super.OnFail(response, message);
                                        // Failure still leaves a non-null profile object for the
                                        // chat fragment built in the following OnComplete.
                                        mDoctorProfile = new DoctorProfileForPatientResponse("");
                                    }

                                    @Override
                                    public void OnComplete(RHSResponseObject response) {
                                        super.OnComplete(response);
                                        // The new adapter makes getItem run again for the visible
                                        // pages, so mFragmentRequest and mFragmentChat are
                                        // replaced by fragments holding the freshly loaded report
                                        // and profile.
                                        mPagerAdapter = new TabAnswerWChatPagerAdapter(getSupportFragmentManager());
                                        mPager.setAdapter(mPagerAdapter);
                                        if (mReport.ChatInfo != null) {
                                            mTabLayout.setVisibility(View.VISIBLE);
                                            // Page choice order: a push for a request whose status
                                            // is not 0 opens the chat, otherwise the page the user
                                            // last chose, otherwise the tab from the intent.
                                            if (mIsFromPush && mReport.Request.Status != 0) { // если пуш на чат из открытого запроса
                                                if (mPager != null && mPager.getChildCount() > 1) { // если у вью пейджера больше одной страницы
                                                    mTabLayout.selectTab(TAB_CHAT);                 // переключаемся на табу чата
                                                }
                                            } else if (mCurrentTabPosition >= 0) {
                                                mTabLayout.selectTab(mCurrentTabPosition);
                                            } else if (mActiveTab >= 0) {
                                                mPager.setCurrentItem(mActiveTab);
                                            }
                                            // Unread chats raise the badge and try to mark read,
                                            // which only succeeds if the chat page is already
                                            // showing.
                                            if (mReport.Request.HasUnreadChats) {
                                                setIsChatHasNewMessages(true);
                                                doMarkChatAsReaded();
                                            }

                                        }
                                        if (mFragmentRequest != null && mReport != null) {
                                            mFragmentRequest.loadReport(mReport);
                                        }
                                        // Runs even when the report has no chat info; both helpers
                                        // check the request fragment themselves.
                                        initFilesFromReport(mReport.Request.Folders);
                                        initExaminationsFromReport(mReport.Examinations);
                                    }

                                    @Override
                                    public void OnStart(RHSResponseObject response, AsyncTaskBase task) {
                                    }
                                });
                    }
                    // Runs right after the profile call is started, before the new adapter from
                    // OnComplete is set.
                    if (fromPushNotification) {
                        mActiveTab = TAB_PROTOCOL;
                        mPager.setCurrentItem(mActiveTab);
                        mTabLayout.selectTab(mActiveTab);
                    }

                }
            }

            @Override
            public void OnFail(RHSResponseObject response, String message) {
                PSDialogUtils.doShowErrorFromResult(ActivityAnswer.this, message);
                finish();
            }
        });
    }

    /**
     * Called for each incoming chat message: on another page it raises the badge, on the chat page
     * it marks the chat read at once.
     */
    private void updateChatMessages() {
        if (mPager.getCurrentItem() != TAB_CHAT) {
            setIsChatHasNewMessages(true);
        } else {
            doMarkChatAsReaded();
        }
    }

    /**
     * The flag changes immediately, but the badge is updated 100 ms later on the main thread and
     * reads the flag at that moment, so the latest value wins; for example true then false within
     * 100 ms shows no badge. Nothing is posted while the chat fragment does not exist.
     */
    private void setIsChatHasNewMessages(boolean isChatHasNewMessages) {
        mHaveChatNewEvents = isChatHasNewMessages;
        if (mFragmentChat != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTabLayout.getTab(TAB_CHAT).setHasEvents(mHaveChatNewEvents);
                }
            }, 100);
        }
    }

    /**
     * Инициализация файлов из отчёта
     *
     */
    private void initFilesFromReport(ConsultationFolders folders) {
        // Loads four folders in one PSFileExecutor pass. Audio from the request is passed on only
        // for audio requests and the audio protocol only at status 2; otherwise those lists are
        // null. initFiles is called before the lists are filled in. Without storage permission the
        // fragment just receives a null file list.
        if (doesHasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PSFileExecutor fileExecutor = new PSFileExecutor(CifromedAPI.getInstance(ActivityAnswer.this));
            EnumSet<PSFileExecutor.Folder> executeList = EnumSet.of(
                    PSFileExecutor.Folder.OTHER,
                    PSFileExecutor.Folder.AUDIO_REQUEST,
                    PSFileExecutor.Folder.VIDEO_CHAT,
                    PSFileExecutor.Folder.AUDIO_PROTOCOL);

            fileExecutor.loadFolderFiles(folders, executeList, new PSFileExecutor.OnExecutionCompleteListener() {
                @Override
                public void onExecutionComplete(HashMap<PSFileExecutor.Folder, List<FileInfo>> resultMap) {
                    List<FileInfo> files = resultMap.get(PSFileExecutor.Folder.OTHER);
                    List<FileInfo> audioRequest =
                            mReport.Request.IsAudioRequest ? resultMap.get(PSFileExecutor.Folder.AUDIO_REQUEST) : null;
                    List<FileInfo> calls = resultMap.get(PSFileExecutor.Folder.VIDEO_CHAT);
                    List<FileInfo> audioProtocol = mReport.Request.Status == 2
                            ? resultMap.get(PSFileExecutor.Folder.AUDIO_PROTOCOL)
                            : null;

                    if (mFragmentRequest != null) {
                        mFragmentRequest.initAudioFromReport(getFileEventListener(), audioRequest, true);
                        mFragmentRequest.initFiles(CifromedAPI.getInstance(ActivityAnswer.this), getFileEventListener(), false);
                        mFragmentRequest.initFilesFromReport(files);
                        mFragmentRequest.initCallsFromReport(calls);
                        mFragmentRequest.initAudioProtocolFromReport(audioProtocol, CifromedAPI.getInstance(ActivityAnswer.this), getFileEventListener());
                    }
                }

                @Override
                public void onExecutionFail(String message) {
                    PSDialogUtils.doShowErrorFromResult(ActivityAnswer.this, message);
                }
            });
        } else if (mFragmentRequest != null) {
            mFragmentRequest.initFilesFromReport(null);
        }
    }

    @Override
    public void doLockRequest(long userId, long requestId) {
    }

    @Override
    public void showDoctorListForConsilium() {
    }

    /**
     * Builds the request, chat and protocol pages from the current fields; getCount decides
     * whether one, two or three of them exist.
     */
    private class TabAnswerWChatPagerAdapter extends FragmentStatePagerAdapter {
        public TabAnswerWChatPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    mFragmentRequest = FragmentRequestRedesign.newInstance(mReport, fromPushNotification);
                    mFragmentRequest.initFiles(CifromedAPI.getInstance(ActivityAnswer.this), getFileEventListener(), false);
                    mFragmentRequest.setFragmentRequestValuesListener(ActivityAnswer.this);
                    mFragmentRequest.setTagsDictionary(mTagsDictionary);
                    return mFragmentRequest;
                case 1:
                    // The chat gets the report's chat info, the loaded doctor profile, consilium
                    // members (null when there is no consilium), the time left and the request
                    // status cast to int.
                    mFragmentChat = FragmentChat.newInstance(mReport.Request.Id, mReport.ChatInfo, mDoctorProfile,
                            mReport.Consilium != null ? mReport.Consilium.Members : null, mIsFromPush, mTimeLeft,
                            (int) mReport.Request.Status, false);
                    mFragmentChat.setStatus((int) mReport.Request.Status);
                    mFragmentChat.setEventListener(new FragmentChat.ChatEvent() {
                        @Override
                        public void OnMessageReceived() {
                            updateChatMessages();
                        }

                        @Override
                        public void OnStartCall(PSCallModel callModel) {
                            // The current access token is put into the call model before the call
                            // screen starts; its result comes back through onActivityResult.
                            callModel.token = PSPreferences.getToken(ActivityAnswer.this).access_token;
                            ActivityCall.showActivityForResult(ActivityAnswer.this, callModel);
                        }
                    });
                    mFragmentChat.setChatCallButtonListener(new FragmentChat.ChatCallButtonListener() {
                        @Override
                        public void OnCallButtonClick(boolean calledByAutoHide) {
                            if (!calledByAutoHide) {
                                showButtonGroup();
                            } else {
                                hideButtonGroup();
                            }
                        }
                    });
                    mFragmentChat.setCacheCallback(new FragmentChat.ChatCacheCallback() {
                        @Override
                        public void saveChatMessage(PSPubnubMessage msg, long requestId, String messageUID) {
                            // Messages and history are cached under mRequestId, the id this screen
                            // was opened with.
                            PSCacheHelper.saveChatMessage(getApplicationContext(), msg, mRequestId, messageUID);
                        }

                        @Override
                        public void saveChatHistory(ArrayList<PSPubnubMessage> pubnubMessages, long requestId, String messageUID) {
                            PSCacheHelper.saveChatHistoryForRequestForPatient(
                                    getApplicationContext(), pubnubMessages, mRequestId, messageUID);
                        }

                        @Override
                        public ArrayList<PSPubnubMessage> getChatHistory(String requestId, PersonFio assignedDoctor, String tenantUid, boolean isFromDialog) {
                            // Cached history tables for the channel; none found gives an empty
                            // list rather than null.
                            PSTableChatHistory[] tables
                                    = PSCacheHelper.getChatHistoryTableForChannel(getApplicationContext(), requestId); /* cache */

                            ArrayList<PSPubnubMessage> mModels = new ArrayList<>();
                            if (tables.length > 0)
                                mModels = PSCacheHelper.convertToHistoryModelForPatient(
                                        tables, assignedDoctor, tenantUid, isFromDialog);
                            return mModels;
                        }
                    });
                    return mFragmentChat;
                case 2:
                    protocolFragment = ProtocolFragment.newInstance(mReport);
                    return protocolFragment;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // No report means one page. The first time chat info appears, mIsTabChatEnabled is set
            // and the adapter is notified, which asks for the count again with the flag already
            // set. With chat, status 2 and no examinations gives 3 pages; for example a status 1
            // request with chat gives 2.
            if (mReport != null) {
                if (mReport.ChatInfo != null && mReport.Request != null) {
                    if (!mIsTabChatEnabled) {
                        mIsTabChatEnabled = true;
                        mPager.getAdapter().notifyDataSetChanged();
                    }
                    if (mIsTabChatEnabled && mReport.Request.Status == 2 && mReport.Examinations.isEmpty()) {
                        return 3;
                    } else if (mIsTabChatEnabled) {
                        return 2;
                    }
                }
            }
            return 1;

        }
    }
}
