/*
 * Runs an examination screen with an FHR chart and a toco chart, in a mode fixed in onCreate by
 * mViewMode. In recording mode it starts and binds BluetoothMonitorService, receives samples and
 * states through a callback, draws samples live, and on Saving uploads the audio, creates the
 * examination and attaches it to a consultation. In view mode it loads a stored examination,
 * splits its FHR into gap-free data sets, fetches or reuses cached audio, and plays it while a
 * Handler loop steps a highlight over both charts. An index into mFhrEntries maps to chart x
 * through mChartStep and to audio time through mEntryMoveDelay.
 */
package ru.zalmevia.mobile.patient.ktg;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.OkHttpClient;

import ru.zalmevia.mobile.patient.ActivityAnswer;
import ru.zalmevia.mobile.patient.BaseActivity;
import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSControllers.FileController;
import ru.zalmevia.mobile.patient.api.RHSEnums.FileCategory;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnFileCreated;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnRequestFileCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnRequestFileComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSFileResponseObject;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSLoaderModule.Preloader;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Examination.ConsultationExaminationsRequestModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Examination.ExaminationCustomDataRequestModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Examination.ExaminationFhrData;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Examination.ExaminationRequestModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaSurveyModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationReport;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.ExaminationMetaInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.ExaminationRequestInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearch;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearchFhrChart;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearchInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.ResearchExportInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.File.FileInfo;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.bases.PSProfile;
import ru.zalmevia.mobile.patient.createrequest.CreateRequestActivity;
import ru.zalmevia.mobile.patient.examination.EState;
import ru.zalmevia.mobile.patient.examination.ExaminationData;
import ru.zalmevia.mobile.patient.models.PSChartData;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSPickerDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBar;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBarItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.examination.ChartConfig;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.examination.LineDataSetConfig;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.examination.PSLineChart;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSStringUtils;
import ru.zalmevia.mobile.patient.services.BluetoothMonitorService;

public class ActivityExamination extends BaseActivity {
    private static final String TAG = ActivityExamination.class.getSimpleName();
    /**
     * Bundle keys for onSaveInstanceState. The view-mode and recording-mode keys are written in
     * separate branches there and read back in the matching branch of onCreate. SAVED_FIO_AGE is
     * written in both modes.
     */
    private static final String SAVED_CREATED_RECORD_ID = "SAVED_CREATED_RECORD_ID";
    private static final String SAVED_SERIAL_NUMBER = "SAVED_SERIAL_NUMBER";
    private static final String SAVED_DEVICE_MODEL = "SAVED_DEVICE_MODEL";
    private static final String SAVED_DEVICE_POWER = "SAVED_DEVICE_POWER";
    private static final String SAVED_SELECTED_INDEX = "SAVED_SELECTED_INDEX";
    private static final String SAVED_MODEL = "SAVED_MODEL";
    private static final String COLORED_TIMER = "COLORED_TIMER";
    private static final String HAS_ANKETA = "HAS_ANKETA";
    private static final String VIEW_MODE = "VIEW_MODE";
    private static final String RESEARCH_MODEL = "RESEARCH_MODEL";
    private static final String RESEARCH_INFO = "RESEARCH_INFO";
    private static final String SAVED_AUDIO_URI = "SAVED_AUDIO_URI";
    private static final String SAVED_IS_PLAYING = "SAVED_IS_PLAYING";
    private static final String SHOW_TABBAR = "SHOW_TABBAR";
    private static final String SAVED_FIO_AGE = "SAVED_FIO_AGE";
    /**
     * Defaults used until setChartData derives the real values from a loaded examination. The two
     * stay consistent: 0.25 chart units per sample times 1000 gives 250 ms of audio per sample.
     * Recording mode keeps these defaults.
     */
    private static final float CHART_STEP_INITIAL = 0.25f;
    private static final int CHART_ENTRY_MOVE_DELAY_INITIAL = 250;
    private static final String EXTRA_DEVICE = "EXTRA_DEVICE";
    private static final String EXTRA_CONSULTATION_ID = "EXTRA_CONSULTATION_ID";
    private static final float LINE_WIDTH = 0.5f;
    /**
     * Bounds of the band passed to the FHR chart's highlight area in initFhrChart.
     */
    private static final int FHR_NORMAL_MAX = 160;
    private static final int FHR_NORMAL_MIN = 110;
    /**
     * The same id is passed to showDialog and die, so each dismiss call targets the dialog that
     * the matching show call opened.
     */
    private static final int PRELOADER_ID = 77;
    /**
     * Portrait only: last names longer than this are shortened in setFioAge and get an ellipsis
     * appended.
     */
    private static final int LAST_NAME_CHAR_LIMIT_VERTICAL = 15;
    /**
     * Read from the launch intent and defaulting to 0. sendExaminationData uses it to fetch the
     * consultation report and to add the new examination to that request.
     */
    private long mConsultationId;

    private boolean mViewMode;
    private String mSerialNumber;
    private String mDeviceModel;
    private ImageView mAudioRecordButton;
    private ImageView mDismissRecordingButton;
    private ImageView mSubmitRecordingButton;
    private TextView mFhrTv;
    private TextView mFioAgeTv;
    private View.OnClickListener mDismissRecordListener;
    private View.OnClickListener mSubmitRecordListener;
    private View.OnClickListener mRecordClickListener;
    private ServiceConnection mServiceConnection;
    private BluetoothMonitorService.BluetoothMonitorCallback mCallback;
    private ImageView mRecordBackgroundCircle;
    private BluetoothMonitorService mBluetoothMonitorService;
    /**
     * Last battery level drawn. setBatteryLevel compares against it so that it sets the image only
     * when the level changes.
     */
    private byte mDevicePower;
    /**
     * Set as soon as bindService is called, not when the connection arrives. This lets
     * bindMonitorService and unbindMonitorService each run at most once per bind cycle.
     */
    private boolean mIsServiceBinded;
    private ImageView mBatteryLevelIv;
    private TextView mHintTimerTv;
    /**
     * Id returned by the audio upload in saveExamination. sendExaminationData sends it inside the
     * examination request, and it survives rotation through the saved state.
     */
    private String mSavedRecordFileId;
    private MedicalResearchInfo mResearchInfo;
    private MedicalResearch mResearchModel;
    private TextView mTocoTv;
    /**
     * Recording mode: one entry per sample with fhr above 0, backing the live data set. View mode:
     * every valid FHR point across all segments, in order. A position in this list is the
     * selection index used for the timer, the readings and audio seeking.
     */
    private List<Entry> mFhrEntries;
    private List<Entry> mTocoEntries;
    private PSLineChart mTocoChart;
    private PSLineChart mFhrChart;
    private ChartConfig mFhrChartConfig;
    private ChartConfig mTocoChartConfig;
    private LineDataSetConfig mDataSetConfigurator;
    private int mColorGrey;
    private int mColorGreyAxisLine;
    private int mColorGreyGrid;
    private int mColorGreySecondaryGrid;
    private int mColorGreenText;
    private int mLineColor;
    /**
     * Total examination length in seconds. It feeds the chart length in initChartParams and the
     * total shown by updateTimerText. setChartData raises 0 or below to 1.
     */
    private int mDuration = 0;

    private MediaPlayer mAudioPlayer;
    /**
     * Null means nothing is selected. Otherwise it is an index into mFhrEntries and mTocoEntries,
     * and during playback it advances by one per highlight step.
     */
    private Integer mSelectedIndex;
    private Runnable mPlayRunnable;
    private Uri mAudioUri;
    private boolean mNeedShowAnketa;
    private boolean mHasAnketa;
    private boolean mColoredTimer;
    private PSTabBarItem mSendButton;
    private PSTabBarItem mDeleteButton;
    private View.OnClickListener mSendExaminationListener;
    private View.OnClickListener mDeleteExaminationListener;
    /**
     * Created with the Looper of the thread that builds the activity, so the playback runnable
     * posted here runs on that thread.
     */
    private Handler mSeekHandler = new Handler();
    private Preloader mPreloader;
    /**
     * Stops a second loadExaminationData from starting while one is running. The onCreate path,
     * the record button and onPermissionResult all check it.
     */
    private boolean mLoading;
    private CifromedAPI mApi;
    /**
     * Whole seconds of recorded time, from the last sample's time in updateTimerValue. It is sent
     * as the duration of the created examination.
     */
    private int mRecordDuration;
    /**
     * While true, showConnectionError does nothing. It is set on back press and on a real destroy,
     * and briefly after each shown error.
     */
    private boolean mBlockErrorMessage;
    /**
     * Holds whether onPause interrupted playback, so onSaveInstanceState can store it and onCreate
     * can restart playback.
     */
    private boolean mIsPlayingSaveState;
    private MyPhoneStateListener mPhoneStateListener;
    /**
     * True from the start of the audio upload until the create request finishes or either request
     * fails. The record, submit, dismiss, delete and send actions ignore taps while it is set.
     */
    private boolean mSavingInProcess;
    private boolean mShowTabbar = true;
    private boolean mIsActivityPaused;
    private boolean mIsShowToPickExaminationFromRequest;
    private BluetoothDevice mDevice;
    /**
     * Chart x units per sample. It also converts a list index to elapsed seconds in
     * updateTimerText.
     */
    private float mChartStep = CHART_STEP_INITIAL;
    /**
     * Milliseconds of audio per sample. It is used as the seek multiplier and as the highlight
     * loop period.
     */
    private int mEntryMoveDelay = CHART_ENTRY_MOVE_DELAY_INITIAL;
    private String mFioAge;

    /**
     * Starts the recording screen only when the device has a Bluetooth adapter; otherwise it does
     * nothing. Request code 8 receives the picked examination id from finishWithResultIntent. The
     * adapter is switched on after the launch if it is off.
     */
    public static void showActivityForResult(Activity activity, long consultationId, BluetoothDevice device, boolean isShownForPickExamination) {
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null && bluetoothManager.getAdapter() != null) {
            Intent intent = new Intent(activity, ActivityExamination.class);
            intent.putExtra(EXTRA_DEVICE, device);
            intent.putExtra(EXTRA_CONSULTATION_ID, consultationId);
            intent.putExtra("IS_SHOW_TO_PICK_EXAMINATION_FROM_REQUEST", isShownForPickExamination);
            activity.startActivityForResult(intent, 8);
            if (!bluetoothManager.getAdapter().isEnabled()) {
                bluetoothManager.getAdapter().enable();
            }
        }
    }

    /**
     * Same launch as showActivityForResult but without a consultation id or pick flag.
     * mConsultationId therefore stays 0, and the send button is not added to the tab bar.
     */
    public static void showActivity(Activity activity, BluetoothDevice device) {
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null && bluetoothManager.getAdapter() != null) {
            Intent intent = new Intent(activity, ActivityExamination.class);
            intent.putExtra(EXTRA_DEVICE, device);
            activity.startActivityForResult(intent, 8);
            if (!bluetoothManager.getAdapter().isEnabled()) {
                bluetoothManager.getAdapter().enable();
            }
        }
    }

    /**
     * Opens a stored examination in view mode from its summary. onCreate copies its Duration into
     * mDuration and loads the full model by Id later.
     */
    public static void showActivity(Context context, MedicalResearchInfo research, boolean isOpenWithTabbar) {
        Intent intent = new Intent(context, ActivityExamination.class);
        intent.putExtra(VIEW_MODE, true);
        intent.putExtra(RESEARCH_INFO, (Serializable) research);
        intent.putExtra(SHOW_TABBAR, isOpenWithTabbar);
        context.startActivity(intent);
    }

    /**
     * Opens a stored examination in view mode from its full model. onCreate builds a summary from
     * it so that later code can read mResearchInfo either way.
     */
    public static void showActivity(Context context, MedicalResearch model, boolean isOpenWithTabbar) {
        Intent intent = new Intent(context, ActivityExamination.class);
        intent.putExtra(VIEW_MODE, true);
        intent.putExtra(RESEARCH_MODEL, model);
        intent.putExtra(SHOW_TABBAR, isOpenWithTabbar);
        context.startActivity(intent);
    }

    /**
     * The order of setup matters. mDuration must be known before initChartParams, because the
     * chart configs take it as their length. Listeners must exist before initLayout attaches them,
     * and the service connection is created before onStart binds it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examination);
        if (getIntent() != null) {
            mConsultationId = getIntent().getLongExtra(EXTRA_CONSULTATION_ID, 0);
            mIsShowToPickExaminationFromRequest = getIntent().getBooleanExtra("IS_SHOW_TO_PICK_EXAMINATION_FROM_REQUEST", false);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // mViewMode is decided once here from the launching method and never changes
            // afterwards.
            mViewMode = extras.getBoolean(VIEW_MODE);
            if (!mViewMode) {
                mDevice = extras.getParcelable(EXTRA_DEVICE);

                // Only recording mode listens to call state, so an incoming call can pause the
                // recording. onDestroy unregisters the listener.
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                if (telephonyManager != null) {
                    mPhoneStateListener = new MyPhoneStateListener();
                    telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            } else {
                mResearchInfo = (MedicalResearchInfo) extras.get(RESEARCH_INFO);
                mShowTabbar = extras.getBoolean(SHOW_TABBAR);
                mResearchModel = (MedicalResearch) extras.get(RESEARCH_MODEL);
                // The summary takes priority. When only the model was passed, a summary is built
                // from it, so GetExamination and loadExportInfo can use mResearchInfo.Id in both
                // cases.
                if (mResearchInfo != null) {
                    mDuration = mResearchInfo.Duration;
                } else if (mResearchModel != null) {
                    mResearchInfo = new MedicalResearchInfo();
                    mResearchInfo.Id = mResearchModel.Id;
                    mResearchInfo.CreateDate = mResearchModel.CreateDate;
                    mResearchInfo.Name = mResearchModel.Name;
                    mResearchInfo.Size = mResearchModel.Size;
                    mResearchInfo.Duration = mResearchModel.Duration;
                    mDuration = mResearchInfo.Duration;
                }
            }
        }

        if (mDevice != null) {
            String name = mDevice.getName();
            getSupportActionBar().setTitle(name);
        }

        // In view mode the examination name replaces the title. In recording mode the Bluetooth
        // device name set above stays as the title.
        if (mResearchInfo != null) {
            getSupportActionBar().setTitle(mResearchInfo.Name);
        }

        mColorGrey = ContextCompat.getColor(this, R.color.colorResearchValueTitle);
        mColorGreyAxisLine = ContextCompat.getColor(this, R.color.colorResearchAxisLine);
        mColorGreyGrid = ContextCompat.getColor(this, R.color.colorResearchGrid);
        mColorGreySecondaryGrid = ContextCompat.getColor(this, R.color.colorResearchGridSecondary);
        mColorGreenText = ContextCompat.getColor(this, R.color.colorResearchRecordTimerText);
        mLineColor = Color.BLACK;

        mFhrEntries = new ArrayList<>();
        mTocoEntries = new ArrayList<>();
        // The preloader is created once here and kept in mPreloader. showPreloader and
        // dismissPreloader both use this single instance.
        mApi = CifromedAPI.getInstance(this);
        CifromedAPI.setPreloader();
        mPreloader = CifromedAPI.getPreloader();

        initChartParams();
        initListeners();
        initLayout();
        // The service is not bound yet at this point. Only the false branch of setButtonsState is
        // safe here, because the true branch reads the service state.
        setButtonsState(false);

        if (savedInstanceState != null) {
            if (mViewMode) {
                // -1 is what onSaveInstanceState stores for no selection, so negative values leave
                // mSelectedIndex null.
                int selectedIndex = savedInstanceState.getInt(SAVED_SELECTED_INDEX);
                mResearchModel = (MedicalResearch) savedInstanceState.getSerializable(SAVED_MODEL);
                String redUri = (String) savedInstanceState.getSerializable(SAVED_AUDIO_URI);
                if (redUri != null && !redUri.isEmpty()) {
                    mAudioUri = Uri.parse(redUri);
                }
                mShowTabbar = savedInstanceState.getBoolean(SHOW_TABBAR, true);
                if (mResearchModel != null) {
                    mDuration = mResearchModel.Duration;
                }
                mHasAnketa = savedInstanceState.getBoolean(HAS_ANKETA);
                mColoredTimer = savedInstanceState.getBoolean(COLORED_TIMER);
                if (selectedIndex >= 0) {
                    mSelectedIndex = selectedIndex;
                }
                boolean savedIsPlaying = savedInstanceState.getBoolean(SAVED_IS_PLAYING);

                // Playback restarts only if it was playing when the activity paused. startPlayback
                // shows a loading error and returns if the audio URI was not saved.
                if (savedIsPlaying && doesHasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    startPlayback();
                }
            } else {
                mSavedRecordFileId = savedInstanceState.getString(SAVED_CREATED_RECORD_ID);
                mSerialNumber = savedInstanceState.getString(SAVED_SERIAL_NUMBER);
                mDevice = savedInstanceState.getParcelable(EXTRA_DEVICE);
                mDeviceModel = savedInstanceState.getString(SAVED_DEVICE_MODEL);
                // Passing the restored level through setBatteryLevel both stores it and redraws
                // the icon.
                setBatteryLevel(savedInstanceState.getByte(SAVED_DEVICE_POWER));
            }
        }

        // The service is started as well as bound, so it keeps running while this activity is
        // unbound across rotation. initCallbacks must run before onStart, which binds using
        // mServiceConnection.
        if (!mViewMode) {
            startMonitorService();
            initCallbacks();
        } else {
            if (doesHasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                mLoading = true;
                loadExaminationData();
            } else {
                // Request code 1278 is handled in onPermissionResult, which starts the load once
                // the permission is granted.
                doCheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1278);
            }
        }

        // A restored non-empty string is reused, and it is shown only in portrait. Otherwise the
        // gestational age is fetched again.
        if (mFioAge == null) {
            if (savedInstanceState != null) {
                mFioAge = savedInstanceState.getString(SAVED_FIO_AGE);
            }
            if (mFioAge == null || mFioAge.isEmpty()) {
                loadExportInfo();
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mFioAgeTv.setText(mFioAge);
            }
        }
    }

    /**
     * View mode asks for the stored examination's info by id; recording mode asks for the info of
     * the current request. Both pass GestationalAge to setFioAge and show the server error on
     * failure.
     */
    private void loadExportInfo() {
        CifromedAPI api = CifromedAPI.getInstance(this);
        if (mViewMode) {
            api.Examination().GetExaminationInfo(mResearchInfo.Id, new OnRequestEntityComplete<ResearchExportInfo>() {
                @Override
                public void OnSuccess(RHSResponseObject response, ResearchExportInfo info) {
                    super.OnSuccess(response, info);
                    setFioAge(info.GestationalAge);
                }

                @Override
                public void OnFail(RHSResponseObject response, String error) {
                    super.OnFail(response, error);
                    PSDialogUtils.doShowErrorFromResult(ActivityExamination.this, error);
                }
            });
        } else {
            api.Examination().GetExaminationRequestInfo(new OnRequestEntityComplete<ExaminationRequestInfo>() {
                @Override
                public void OnSuccess(RHSResponseObject response, ExaminationRequestInfo info) {
                    super.OnSuccess(response, info);
                    setFioAge(info.GestationalAge);
                }

                @Override
                public void OnFail(RHSResponseObject response, String error) {
                    super.OnFail(response, error);
                    PSDialogUtils.doShowErrorFromResult(ActivityExamination.this, error);
                }
            });
        }
    }

    /**
     * Portrait only; in landscape nothing is set. The text is the short name, the examination_age
     * label formatted with that name, and a plural weeks string. For gestational age 32 it ends
     * with the examination_age_weeks plural for 32.
     */
    private void setFioAge(long gestationalAge) {
        boolean isVerticalMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isVerticalMode) {
            PSProfile profile = new PSProfile(this);
            String lastName = profile.mLastName;
            if (lastName.length() > LAST_NAME_CHAR_LIMIT_VERTICAL) {
                lastName = new StringBuilder(lastName).delete(LAST_NAME_CHAR_LIMIT_VERTICAL + 1, lastName.length()).append(PSStringUtils.getEllipsis()).toString();
            }
            String fio = PSStringUtils.getShortFio(profile.mFirstName, profile.mMiddleName, lastName) + " ";
            String fioLabel = getString(R.string.examination_age, fio);
            mFioAge = fio + fioLabel + " " + (getResources().getQuantityString(R.plurals.examination_age_weeks, (int) gestationalAge, (int) gestationalAge));
            mFioAgeTv.setText(mFioAge);
        }
    }

    /**
     * Each mode saves only what its own restore branch in onCreate reads back. The selection is
     * saved as -1 when nothing is selected.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mViewMode) {
            outState.putInt(SAVED_SELECTED_INDEX, (mSelectedIndex == null) ? -1 : mSelectedIndex);
            outState.putBoolean(SAVED_IS_PLAYING, mIsPlayingSaveState);
            if (mResearchModel != null) {
                outState.putSerializable(SAVED_MODEL, mResearchModel);
            }
            if (mAudioUri != null) {
                outState.putString(SAVED_AUDIO_URI, mAudioUri.toString());
            }
            outState.putBoolean(HAS_ANKETA, mHasAnketa);
            outState.putBoolean(COLORED_TIMER, mColoredTimer);
            outState.putBoolean(SHOW_TABBAR, mShowTabbar);
        } else {
            outState.putString(SAVED_SERIAL_NUMBER, mSerialNumber);
            outState.putString(SAVED_DEVICE_MODEL, mDeviceModel);
            outState.putByte(SAVED_DEVICE_POWER, mDevicePower);
            outState.putString(SAVED_CREATED_RECORD_ID, mSavedRecordFileId);
            outState.putParcelable(EXTRA_DEVICE, mDevice);
        }
        outState.putString(SAVED_FIO_AGE, mFioAge);
    }

    /**
     * pausePlayback returns whether audio was playing, which is remembered for
     * onSaveInstanceState. mIsActivityPaused stops a pending prepare from starting playback in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mIsPlayingSaveState = pausePlayback();
        mIsActivityPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActivityPaused = false;

    }

    /**
     * Recording mode switches Bluetooth on and binds the service. On the first start the service
     * field is still null, because binding completes later in onServiceConnected. startRecordWave
     * therefore runs here only on restarts while the service is still connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!mViewMode) {
            checkBluetoothEnabled();
            bindMonitorService();

            if (mBluetoothMonitorService != null) {
                mBluetoothMonitorService.startRecordWave();
            }
        }
    }

    /**
     * A rotation keeps the recording running, and only a real stop pauses it. The binding is
     * always dropped and is taken again in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (!mViewMode) {
            if (!isChangingConfigurations()) {
                pauseRecording();
            }
            unbindMonitorService();
        }
    }

    /**
     * Pauses the recording and stops the wave in the service. It is a no-op while the service is
     * not connected.
     */
    public void pauseRecording() {
        if (mBluetoothMonitorService != null) {
            mBluetoothMonitorService.pauseRecording();
            mBluetoothMonitorService.stopRecordWave();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service survives a configuration change and is released only on a real destroy.
        // The phone listener belongs to this instance and is always released.
        if (!isChangingConfigurations()) {
            mBlockErrorMessage = true;
            stopMonitorService();
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (mPhoneStateListener != null) {
                telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }
        // Releases the player so no audio or seek callbacks outlive the activity.
        if (mAudioPlayer != null) {
            stopPlayback();
        }
    }

    /**
     * An incoming ring pauses the recording and stops the wave. Returning to idle restarts only
     * the wave, so the recording stays paused until the user resumes it. Off-hook changes nothing.
     */
    private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (mBluetoothMonitorService != null) {
                        mBluetoothMonitorService.startRecordWave();
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    pauseRecording();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The questionnaire icon appears once the recorded examination has been saved, or in view mode
     * once loadAnketa finds a filled answer. invalidateOptionsMenu calls in renderState and
     * loadAnketa re-run this.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getCreatedModel() != null || mHasAnketa) {
            getMenuInflater().inflate(R.menu.menu_examination_anketa, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (menuItemId == R.id.icon_exam_anketa) {

            if (mViewMode) {
                // View mode opens the questionnaire read-only by the examination's UserAnketaId.
                // Recording mode goes through openAnketa, which needs the saved model.
                ActivityAnketa.showActivityInViewMode(this, mResearchModel.UserAnketaId);
            } else {
                openAnketa();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Works only after a successful save, when the service state holds the created model. The wave
     * is stopped before the questionnaire screen opens.
     */
    private void openAnketa() {
        ExaminationMetaInfo createdModel = getCreatedModel();
        if (createdModel != null) {
            mBluetoothMonitorService.stopRecordWave();
            ActivityAnketa.showActivity(this, createdModel.ExaminationAnketaId, false, createdModel.IsExaminationAnketaCopied, true);
        }
    }

    /**
     * This is the second path into loadExaminationData after the storage permission dialog. It is
     * skipped if a model is already present or a load is running.
     */
    @Override
    protected void onPermissionResult(int requestCode, boolean isGranted) {
        super.onPermissionResult(requestCode, isGranted);
        if (requestCode == 1278 && isGranted) {
            if (mResearchModel == null && !mLoading) {
                mLoading = true;
                loadExaminationData();
            }
        }
    }

    /**
     * Errors are blocked first, so showConnectionError stays silent while the service is unbound
     * and stopped. Leaving by back ends the service even if a recording is in progress.
     */
    @Override
    public void onBackPressed() {
        mBlockErrorMessage = true;
        unbindMonitorService();
        stopMonitorService();
        super.onBackPressed();
    }

    /**
     * In recording mode mShowTabbar keeps its default true, so mSendButton and mDeleteButton
     * always exist there; renderState and sendExaminationData call them without null checks. The
     * send button is created in both cases but is added to the bar only when the screen was opened
     * to pick an examination.
     */
    private void initLayout() {
        PSTabBar tabBar = findViewById(R.id.tab_bar);
        if (mShowTabbar) {
            tabBar.setActionBarMode(2);
            mDeleteButton = new PSTabBarItem(this, getString(R.string.activity_files_delete), R.drawable.ic_delete_tapbar);
            mSendButton = new PSTabBarItem(this, getString(R.string.activity_problem_send), R.drawable.ic_send);

            tabBar.addButton(mDeleteButton);
            if(mIsShowToPickExaminationFromRequest) {
                tabBar.addButton(mSendButton);
            }
            mDeleteButton.disable();
            mSendButton.setOnClickListener(mSendExaminationListener);
            mDeleteButton.setOnClickListener(mDeleteExaminationListener);
        } else {
            tabBar.setVisibility(View.GONE);
        }

        mFhrTv = findViewById(R.id.fhr_value_tv);
        mFioAgeTv = findViewById(R.id.patient_fio_age_tv);
        mTocoTv = findViewById(R.id.toco_value_tv);
        mTocoChart = findViewById(R.id.toco_chart);
        mFhrChart = findViewById(R.id.fhr_chart);
        // Both charts redraw on every sample while recording, so they are given hardware layers.
        mTocoChart.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mFhrChart.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mHintTimerTv = findViewById(R.id.record_hint_duration_tv);
        mAudioRecordButton = findViewById(R.id.record_image_view);
        mAudioRecordButton.setOnClickListener(mRecordClickListener);
        mRecordBackgroundCircle = findViewById(R.id.audio_record_button_animation_circle);
        mDismissRecordingButton = findViewById(R.id.record_stop_image_view);
        mDismissRecordingButton.setOnClickListener(mDismissRecordListener);
        mSubmitRecordingButton = findViewById(R.id.record_submit_image_view);
        mSubmitRecordingButton.setOnClickListener(mSubmitRecordListener);
        mBatteryLevelIv = findViewById(R.id.battery_level_iv);
        // View mode has only the play button: the submit, dismiss and battery views are hidden.
        // The timer starts with no selection.
        if (mViewMode) {
            mDismissRecordingButton.setVisibility(View.GONE);
            mSubmitRecordingButton.setVisibility(View.GONE);
            mBatteryLevelIv.setVisibility(View.GONE);
            setButtonsState(false);
            updateTimerText(mSelectedIndex);
        }

        initFhrChart();
        initTocoChart();
        // In recording mode the live data sets use mFhrEntries and mTocoEntries, so addEntry
        // appends show after notifyDataSetChanged. In view mode setChartData adds the drawn sets,
        // and these full sets are not drawn; they stay at index 1 for the highlights.
        initChartDataSets();
    }

    private void initChartDataSets() {
        LineDataSet fhrDataSet = new LineDataSet(mFhrEntries, null);
        mDataSetConfigurator.configure(fhrDataSet);
        fhrDataSet.setVisible(!mViewMode);
        ((LineData) mFhrChart.getData()).addDataSet(fhrDataSet);

        LineDataSet tocoDataSet = new LineDataSet(mTocoEntries, null);
        mDataSetConfigurator.configure(tocoDataSet);
        tocoDataSet.setVisible(!mViewMode);
        ((LineData) mTocoChart.getData()).addDataSet(tocoDataSet);
    }

    /**
     * The callback and the connection are built once per activity instance. The connection hands
     * the callback to the service only after rendering the service's current state.
     */
    private void initCallbacks() {
        mCallback = new BluetoothMonitorService.BluetoothMonitorCallback() {
            @Override
            public void onConnectionStatusChanged(int connectionStatus) {
                // Status codes from the service: 13 shows the preloader, 14 shows the reconnected
                // alert, 16 dismisses the preloader, and 20 or 21 show the connection error. Any
                // other value is ignored. During saving the preloader is left up, because the
                // upload still owns it.
                switch (connectionStatus) {
                    case 13:
                        showPreloader();
                        break;
                    case 14:
                        showDialogReconnected();
                        break;
                    case 16:
                        dismissPreloader();
                        break;
                    case 20:
                    case 21:
                        if (!mSavingInProcess) {
                            dismissPreloader();
                        }
                        showConnectionError();
                        break;
                }
            }

            @Override
            public void onMonitorDataReceived(PSChartData data) {
                // Chart and view updates are moved to the UI thread. Battery and live readings
                // refresh in every state, but points are added and the timer advances only while
                // recording.
                runOnUiThread(() -> {
                    setBatteryLevel(data.devicePower);
                    setFhrTocoValues(data.fhr, data.toco);
                    if (mBluetoothMonitorService.getState() instanceof EState.Recording) {
                        addEntry(data, true);
                        updateTimerValue();
                    }
                });
            }

            @Override
            public void onCharacteristicsReceived(String serialNumber, String deviceModel) {
                mSerialNumber = serialNumber;
                mDeviceModel = deviceModel;
            }

            @Override
            public void onStateChanged(EState state) {
                renderState(state);
            }
        };

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The device chosen at launch is passed on each connect. A fresh service in Empty
                // is started, while one kept alive across rotation keeps its state. Rendering that
                // state first redraws the charts from the service's data.
                mBluetoothMonitorService = ((BluetoothMonitorService.BluetoothBinder) iBinder).getService();
                mBluetoothMonitorService.setBluetoothDevice(mDevice);
                EState state = mBluetoothMonitorService.getState();
                if (state instanceof EState.Empty) {
                    mBluetoothMonitorService.start();
                }
                renderState(state);
                mBluetoothMonitorService.setCallback(mCallback);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Only the callback is cleared here; the field still points to the service.
                mBluetoothMonitorService.setCallback(null);
                mIsServiceBinded = false;
            }
        };
    }

    /**
     * Alert mode with 3000 ms; the dialog is built and shown without buttons.
     */
    private void showDialogReconnected() {
        PSPickerDialog dialog = new PSPickerDialog.Builder(this)
                .withText(R.string.device_reconnected)
                .setAlertMode(3000L)
                .build();
        dialog.show();
    }

    /**
     * The service state is the single source for the UI. Status 22 keeps the preloader up. setData
     * first refills the charts from the service's data if the local lists are empty. Empty resets
     * everything. Every other state disables delete and send and clears keep-screen-on before the
     * branch for that state sets them again.
     */
    private void renderState(EState state) {
        if (state.getConnectionStatus() == 22) {
            showPreloader();
        } else {
            dismissPreloader();
        }
        ExaminationData.Monitor monitorData = state.getMonitorData();
        setData(monitorData.data, monitorData.movePoints, monitorData.reconnectPoints);
        if (state instanceof EState.Empty) {
            clear();
        } else {
            mSendButton.disable();
            mDeleteButton.disable();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (state instanceof EState.Recording) {
                setButtonsState(true);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else if (state instanceof EState.Pause) {
                setButtonsState(true);
            } else if (state instanceof EState.Complete.Success) {
                mSendButton.enable();
                mDeleteButton.enable();
                setButtonsState(false);
                // mNeedShowAnketa is set when recording starts, so the prompt appears once per
                // recording after a successful save. The copied flag chooses between a
                // check-the-answers message and a must-answer message.
                if (mNeedShowAnketa) {
                    boolean isChangedGestationalAge = ((EState.Complete.Success) state).getExaminationModel().IsExaminationAnketaCopied;
                    String message = isChangedGestationalAge ? getString(R.string.check_actuality_info_anketa_ktg) : getString(R.string.for_ktg_you_have_to_answer_anketa);

                    OpenKtgAnketaDialog dialog = OpenKtgAnketaDialog.getInstance(message, this::openAnketa);

                    dialog.show(getSupportFragmentManager(), OpenKtgAnketaDialog.class.getSimpleName());
                    mNeedShowAnketa = false;
                }
            } else if (state instanceof EState.Complete.Saving) {
                stopAnimation();
                saveExamination();
            }
        }
        invalidateOptionsMenu();
    }

    private void showPreloader() {
        runOnUiThread(() -> mPreloader.showDialog(this, PRELOADER_ID));
    }

    /**
     * Any exception from die is printed and swallowed, so dismissing when nothing is shown does
     * not crash.
     */
    private void dismissPreloader() {
        runOnUiThread(() -> {
            try {
                mPreloader.die(PRELOADER_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    private void initListeners() {
        if (!mViewMode) {
            // When not recording, a tap starts or resumes recording and arms the questionnaire
            // prompt. While recording, a tap marks a movement at the current record duration on
            // the FHR chart.
            mRecordClickListener = view -> {
                if (!mSavingInProcess) {
                    if (!(mBluetoothMonitorService.getState() instanceof EState.Recording)) {
                        mBluetoothMonitorService.startRecording();
                        mNeedShowAnketa = true;
                    } else {
                        mFhrChart.getMovePoints().add((float) mBluetoothMonitorService.getRecordDuration());
                        mFhrChart.invalidate();
                    }
                }
            };

            mSubmitRecordListener = view -> {
                if (!mSavingInProcess) {
                    mBluetoothMonitorService.finishRecording();
                }
            };

            mDismissRecordListener = view -> {
                if (!mSavingInProcess) {
                    mBluetoothMonitorService.dismissRecording();
                }
            };
        } else {
            // View mode: without the storage permission a tap asks for it. With no model and no
            // load running it loads the data. Otherwise it starts playback when there is no player
            // or no selection, and toggles pause and resume when there is.
            mRecordClickListener = view -> {
                if (doesHasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (mResearchModel == null && !mLoading) {
                        mLoading = true;
                        loadExaminationData();
                    } else {
                        if (mAudioPlayer == null || mSelectedIndex == null) {
                            startPlayback();
                        } else {
                            if (!mAudioPlayer.isPlaying()) {
                                resumePlayback();
                            } else {
                                pausePlayback();
                            }
                        }
                    }
                } else {
                    doCheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1278);
                }
            };
        }

        // Each tap listener calls the current methods, which check the mode at call time.
        mSendExaminationListener = view -> sendExamination();
        mDeleteExaminationListener = view -> deleteExamination();
    }

    /**
     * Shows at most one dialog, then reopens the gate 500 ms later through a post on the FHR
     * chart. Errors arriving within that window are dropped.
     */
    private void showConnectionError() {
        if (!mBlockErrorMessage) {
            PSDialogUtils.doShowErrorFromResult(this, getString(R.string.device_not_found_check));
            mBlockErrorMessage = true;
            mFhrChart.postDelayed(() -> mBlockErrorMessage = false, 500);
        }
    }

    /**
     * The cleared lists are the ones behind the live data sets, so notifying the charts is enough
     * to empty them on screen.
     */
    private void clearCharts() {
        mFhrEntries.clear();
        mTocoEntries.clear();
        mFhrChart.notifyDataSetChanged();
        mTocoChart.notifyDataSetChanged();
        mFhrChart.invalidate();
        mTocoChart.invalidate();
    }

    /**
     * A saved examination is deleted on the server. The id comes from the created model if it has
     * one, otherwise from mResearchInfo in view mode. An unsaved recording is only cleared
     * locally. Nothing happens while saving is in process.
     */
    private void deleteExamination() {
        if (mViewMode) {
            if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
                stopPlayback();
            }
        }
        if (!mSavingInProcess) {
            ExaminationMetaInfo model = getCreatedModel();
            if (mViewMode || (model != null && model.ExaminationId > 0)) {
                long id = (model != null && model.ExaminationId > 0) ? model.ExaminationId : mResearchInfo.Id;
                mApi.Examination().DeleteExamination((int) id, new OnRequestComplete() {
                    @Override
                    public void OnSuccess(RHSResponseObject response) {
                        super.OnSuccess(response);
                        // The service is null in view mode. In recording mode it is told about the
                        // deletion so it can leave the completed state.
                        if (mBluetoothMonitorService != null) {
                            mBluetoothMonitorService.examinationDeleted();
                        }
                        View.OnClickListener listener = null;
                        // In view mode both the OK button and any other dismissal close the
                        // screen. In recording mode the dialog just closes.
                        if (mViewMode) {
                            listener = view -> ActivityExamination.this.finish();
                        }
                        PSPickerDialog dialog = new PSPickerDialog.Builder(ActivityExamination.this)
                                .withText(R.string.examination_successfully_deleted)
                                .withOkButton(listener)
                                .withoutCancelButton()
                                .build();
                        if (mViewMode) {
                            dialog.setOnDismissListener(dialog1 -> ActivityExamination.this.finish());
                        }
                        dialog.show();
                    }

                    @Override
                    public void OnFail(RHSResponseObject response, String error) {
                        super.OnFail(response, error);
                        PSDialogUtils.doShowErrorFromResult(ActivityExamination.this, error);
                    }
                });
            } else {
                clear();
            }
        }

    }

    /**
     * Resets the timer, charts and buttons to the idle look. The tab bar buttons are touched only
     * if the tab bar was built.
     */
    private void clear() {
        updateTimerText(0);
        clearCharts();
        setButtonsState(false);
        if (mShowTabbar) {
            mSendButton.disable();
            mDeleteButton.disable();
        }
        invalidateOptionsMenu();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Runs when the service enters Saving. It returns quietly if the recorded file is missing. The
     * orientation is locked so the activity is not recreated during the upload. The audio file is
     * uploaded first, and its id is then sent in sendExaminationData. On failure all locks are
     * released and the service is told saving failed.
     */
    private void saveExamination() {
        if (!mSavingInProcess) {
            EState.Complete.Saving state = (EState.Complete.Saving) mBluetoothMonitorService.getState();
            ExaminationData.Record recordData = state.getRecordData();
            File reecord = recordData.record;
            if (reecord == null || !reecord.exists()) return;
            mSavingInProcess = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            showPreloader();
            mApi.File().Save(FileController.getClient(), FileCategory.AUDIO, reecord, new OnFileCreated() {
                @Override
                public void OnSuccess(RHSFileResponseObject response, String id) {
                    super.OnSuccess(response, id);
                    mSavedRecordFileId = id;
                    sendExaminationData();
                }

                @Override
                public void OnFail(RHSFileResponseObject response, String error) {
                    super.OnFail(response, error);
                    PSDialogUtils.doShowErrorFromResult(ActivityExamination.this, error);
                    dismissPreloader();
                    mSavingInProcess = false;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    mBluetoothMonitorService.setSavingFailed();
                }

                @Override
                public void OnStart(RHSFileResponseObject response, AsyncTaskBase base) {

                }
            });
        }
    }

    /**
     * Builds one FHR segment starting at the first sample's time, holding every sample's fhr,
     * including zeros. Toco is cast to int. The name is the prefix plus the last record start,
     * formatted for example as prefix_05.03.24_14:30.
     */
    private void sendExaminationData() {
        List<PSChartData> entries = mBluetoothMonitorService.getState().getMonitorData().data;
        // With no samples nothing is sent; the saving flag, preloader and orientation lock are
        // released and the service leaves Saving.
        if (entries.isEmpty()) {
            dismissPreloader();
            mSavingInProcess = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            mBluetoothMonitorService.setSavingFailed();
            return;
        }
        float chartShift = entries.get(0).time;
        ArrayList<ExaminationFhrData> fhrChartEntrySets = new ArrayList<>();
        ArrayList<Integer> tocoChartEntries = new ArrayList<>();
        ArrayList<Integer> fhrChartEntries = new ArrayList<>();
        for (PSChartData entry : entries) {
            fhrChartEntries.add(entry.fhr);
            tocoChartEntries.add((int) entry.toco);
        }
        fhrChartEntrySets.add(new ExaminationFhrData(chartShift, fhrChartEntries));
        // The name is built from the service's last record start time, not from the current time.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mBluetoothMonitorService.getRecordLastStartTime());
        String currentDate = PSDateUtils.calendarToDateString(cal, "dd.MM.yy_HH:mm");
        String name = getString(R.string.examination_name_prefix) + "_" + currentDate;
        ExaminationData.Monitor monitorData = mBluetoothMonitorService.getState().getMonitorData();
        ExaminationData.Record data = ((EState.Complete.Saving) mBluetoothMonitorService.getState()).getRecordData();
        ExaminationCustomDataRequestModel customData = new ExaminationCustomDataRequestModel(monitorData.movePoints, monitorData.reconnectPoints);
        ExaminationRequestModel model = new ExaminationRequestModel(
                name,
                mSavedRecordFileId,
                mDeviceModel,
                mSerialNumber,
                fhrChartEntrySets,
                tocoChartEntries,
                mRecordDuration,
                data.record.length(),
                customData
        );
        ActivityExamination context = this;
        // On success the buttons are enabled and the service gets the created model, which moves
        // it to Success. The consultation report is then fetched so its examination ids can be
        // sent together with the new one in AddExaminationsToRequest. If the report fails, nothing
        // is shown and the examination is not added.
        mApi.Examination().CreateExamination(model, new OnRequestEntityComplete<ExaminationMetaInfo>() {
            @Override
            public void OnSuccess(RHSResponseObject response, ExaminationMetaInfo report) {
                super.OnSuccess(response, report);

                mSendButton.enable();
                mDeleteButton.enable();

                setButtonsState(false);
                invalidateOptionsMenu();

                mBluetoothMonitorService.examinationSaved(report);

                // The new id comes first, followed by the ids already listed in the report.
                ArrayList<Long> ids = new ArrayList<>();
                ids.add(report.ExaminationId);

                mApi.Consultation().GetReport(mConsultationId, new OnRequestEntityComplete<ConsultationReport>() {
                    @Override
                    public void OnSuccess(RHSResponseObject response, ConsultationReport consultationReport) {
                        super.OnSuccess(response, consultationReport);
                        for (MedicalResearchInfo examination : consultationReport.Examinations) {
                            ids.add(Long.valueOf(examination.Id));
                        }

                        mApi.Consultation().AddExaminationsToRequest(new ConsultationExaminationsRequestModel(mConsultationId, ids), new OnRequestComplete() {
                            @Override
                            public void OnSuccess(RHSResponseObject response) {
                                super.OnSuccess(response);

                                PSPickerDialog dialog = new PSPickerDialog.Builder(context)
                                        .withText(R.string.examination_successfully_sent)
                                        .withOkButton(v -> {
                                            // Confirming stops the wave and returns to the
                                            // consultation's answer screen.
                                            mBluetoothMonitorService.stopRecordWave();
                                            ActivityAnswer.showActivityAtTop(context, mConsultationId);
                                        })
                                        .withoutCancelButton()
                                        .setCanceledOnTouchOutside(false)
                                        .build();
                                context.runOnUiThread(dialog::show);
                            }

                            @Override
                            public void OnFail(RHSResponseObject response, String error) {
                                super.OnFail(response, error);
                                PSDialogUtils.doShowErrorFromResult(context, error);
                            }
                        });
                    }

                    @Override
                    public void OnFail(RHSResponseObject response, String error) {
                        super.OnFail(response, error);
                    }
                });
            }

            // The service is returned from Saving. The record button is disabled so no new
            // recording starts on this screen.
            @Override
            public void OnFail(RHSResponseObject response, String error) {
                super.OnFail(response, error);
                PSDialogUtils.doShowErrorFromResult(context, error);
                mBluetoothMonitorService.setSavingFailed();
                mAudioRecordButton.setEnabled(false);
            }

            // The saving flag, preloader and orientation lock are released here, not in the
            // success and failure handlers.
            @Override
            public void OnComplete(RHSResponseObject response) {
                super.OnComplete(response);
                dismissPreloader();
                mSavingInProcess = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }

            @Override
            public void OnStart(RHSResponseObject response, AsyncTaskBase base) {

            }
        });
    }

    /**
     * The charts are rebuilt from the service data only when the local FHR list is empty, for
     * example after rotation. An empty service list clears them. Otherwise the lists are left
     * alone, because live samples are already being appended. Move and reconnect markers are
     * always replaced.
     */
    private void setData(List<PSChartData> entries, ArrayList<Float> movePoints, ArrayList<Float> reconnectPoints) {
        if (entries != null && !entries.isEmpty() && mFhrEntries.isEmpty()) {
            clearCharts();
            for (int i = 0; i < entries.size(); i++) {
                addEntry(entries.get(i), false);
            }
        } else if (entries != null && entries.isEmpty()) {
            clearCharts();
        }
        mFhrChart.setMovePoints(movePoints);
        mFhrChart.setReconnectPoints(reconnectPoints);
        mTocoChart.setReconnectPoints(reconnectPoints);
        mFhrChart.invalidate();
        mTocoChart.invalidate();
    }

    /**
     * Zero readings add no point, but the chart still widens and scrolls to the sample time. This
     * leaves a visible gap. Invalidating is optional so that the bulk load in setData redraws only
     * once at the end.
     */
    private void addEntry(PSChartData entry, boolean invalidate) {
        if (entry.fhr > 0) {
            mFhrEntries.add(new Entry(entry.time, entry.fhr));
        }
        if (entry.toco > 0) {
            mTocoEntries.add(new Entry(entry.time, entry.toco));
        }
        mFhrChart.appendWidthIfNecessary(entry.time);
        mFhrChart.moveChartIfNecessary(entry.time);
        mTocoChart.appendWidthIfNecessary(entry.time);
        mTocoChart.moveChartIfNecessary(entry.time);

        mFhrChart.notifyDataSetChanged();
        mTocoChart.notifyDataSetChanged();
        if (invalidate) {
            mFhrChart.invalidate();
            mTocoChart.invalidate();
        }
    }

    /**
     * Shows the last sample time floored to seconds, and stores that as mRecordDuration. For
     * example 3725.6 becomes 3725, shown as 2 min 5 s, because the minutes are taken modulo one
     * hour.
     */
    private void updateTimerValue() {
        EState state = mBluetoothMonitorService.getState();
        if (state instanceof EState.Recording || state instanceof EState.Pause) {
            List<PSChartData> data = mBluetoothMonitorService.getState().getMonitorData().data;
            float time = data.isEmpty() ? 0 : data.get(data.size() - 1).time;
            int floor = (int) Math.floor(time);
            mRecordDuration = floor;
            int fhrMinutes = floor % 3600 / 60;
            int fhrSeconds = floor % 60;

            String timerText = getString(R.string.research_x_min_sec_format, fhrMinutes, fhrSeconds);
            if (state instanceof EState.Pause) {
                timerText += getString(R.string.recoding_paused_suffix);
            }
            mHintTimerTv.setText(timerText);
        }
    }

    private void setFhrTocoValues(int fhr, byte toco) {
        mFhrTv.setText(String.valueOf(fhr));
        mTocoTv.setText(String.valueOf(toco));
    }

    /**
     * Levels 1 to 4 map to their icons, and any other value shows the empty battery. An unchanged
     * level returns early.
     */
    private void setBatteryLevel(byte power) {
        if (mDevicePower == power) return;
        this.mDevicePower = power;
        int powerRes;
        switch (power) {
            case 1:
                powerRes = R.drawable.ic_battery_1;
                break;
            case 2:
                powerRes = R.drawable.ic_battery_2;
                break;
            case 3:
                powerRes = R.drawable.ic_battery_3;
                break;
            case 4:
                powerRes = R.drawable.ic_battery_4;
                break;
            default:
                powerRes = R.drawable.ic_battery_0;
                break;
        }
        mBatteryLevelIv.setImageResource(powerRes);
    }

    /**
     * A started service keeps running while unbound. stopMonitorService is what ends it.
     */
    private void startMonitorService() {
        Intent monitorService = new Intent(this, BluetoothMonitorService.class);
        startService(monitorService);
    }

    /**
     * Does nothing while the service was never connected.
     */
    private void stopMonitorService() {
        if (mBluetoothMonitorService != null) {
            mBluetoothMonitorService.stopSelf();
        }
    }

    /**
     * Recording mode: true shows submit and dismiss and the timer, with a pulse unless paused.
     * true needs a connected service. false restores the idle hint. View mode ignores the argument
     * and shows pause with a pulse only while the player is playing.
     */
    private void setButtonsState(boolean isRecording) {
        if (!mViewMode) {
            if (isRecording) {
                mSubmitRecordingButton.setVisibility(View.VISIBLE);
                mDismissRecordingButton.setVisibility(View.VISIBLE);
                mRecordBackgroundCircle.setVisibility(View.VISIBLE);
                updateTimerValue();
                if (mBluetoothMonitorService.getState() instanceof EState.Pause) {
                    mAudioRecordButton.setImageResource(R.drawable.ic_play_indicators_active);
                    stopAnimation();
                } else {
                    mAudioRecordButton.setImageResource(R.drawable.ic_movement);
                    Animation pulseAnim = AnimationUtils.loadAnimation(this, R.anim.record_pulse_anim);
                    mRecordBackgroundCircle.startAnimation(pulseAnim);
                }
                mHintTimerTv.setTextColor(mColorGreenText);
            } else {
                mAudioRecordButton.setImageResource(R.drawable.ic_play_indicators_active);
                mSubmitRecordingButton.setVisibility(View.INVISIBLE);
                mDismissRecordingButton.setVisibility(View.INVISIBLE);
                stopAnimation();
                mHintTimerTv.setTextColor(ContextCompat.getColor(this, R.color.colorAudioHint));
                mHintTimerTv.setText(getString(R.string.new_examination_hint));
            }
        } else {
            if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
                mAudioRecordButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_ktg_pause_btn));
                Animation pulseAnim = AnimationUtils.loadAnimation(this, R.anim.record_pulse_anim);
                mRecordBackgroundCircle.startAnimation(pulseAnim);
            } else {
                mAudioRecordButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_indicators_active));
                stopAnimation();
            }
        }
    }

    private void stopAnimation() {
        mRecordBackgroundCircle.clearAnimation();
        mRecordBackgroundCircle.setVisibility(View.INVISIBLE);
    }

    /**
     * Gestures on the FHR chart are mirrored to the toco chart, and the normal band 110 to 160 is
     * shaded. Tap selection is enabled only in view mode, where it drives the timer, readings and
     * seeking.
     */
    private void initFhrChart() {
        mFhrChart.configure(mFhrChartConfig);
        mFhrChart.setOnChartGestureListener(getChartGestureListener(mFhrChart, mTocoChart));

        mFhrChart.setHighlightArea(new PSLineChart.HighlightArea(
                ContextCompat.getColor(this, R.color.colorResearchFhrLimitLine),
                FHR_NORMAL_MAX,
                FHR_NORMAL_MIN
        ));

        mFhrChart.fixOffsets();
        if (!mViewMode) {
            mFhrChart.setHighlightPerTapEnabled(false);
        } else {
            mFhrChart.setOnChartValueSelectedListener(getChartValueSelectedListener(mFhrEntries, mTocoChart));
        }
    }

    /**
     * Same setup as the FHR chart, mirrored the other way, without the highlight band.
     */
    private void initTocoChart() {
        mTocoChart.configure(mTocoChartConfig);
        mTocoChart.setOnChartGestureListener(getChartGestureListener(mTocoChart, mFhrChart));

        mTocoChart.fixOffsets();
        if (!mViewMode) {
            mTocoChart.setHighlightPerTapEnabled(false);
        } else {
            mTocoChart.setOnChartValueSelectedListener(getChartValueSelectedListener(mTocoEntries, mFhrChart));
        }
    }

    private void checkBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                }
            }
        }
    }

    /**
     * Skipped when not bound, so onStop followed by onBackPressed does not unbind twice.
     */
    private void unbindMonitorService() {
        if (mIsServiceBinded) {
            unbindService(mServiceConnection);
            mIsServiceBinded = false;
        }
    }

    /**
     * BIND_AUTO_CREATE also creates the service if startMonitorService has not created it yet.
     */
    private void bindMonitorService() {
        if (!mIsServiceBinded) {
            Intent intent = new Intent(this, BluetoothMonitorService.class);
            bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
            mIsServiceBinded = true;
        }
    }

    /**
     * The chart length comes from mDuration, which is 0 in recording mode, where the charts widen
     * through appendWidthIfNecessary. The toco x labels turn seconds into minutes and seconds:
     * 125.5 shows 2 min 5 s, and 0 or less shows no label.
     */
    private void initChartParams() {
        mDataSetConfigurator = new LineDataSetConfig(LINE_WIDTH, mLineColor, LINE_WIDTH, ContextCompat.getColor(this, R.color.colorResearchRecordTimerText));

        mFhrChartConfig = ChartConfig.getFhrConfig()
                .dataLength(mDuration)
                .axisLineColor(mColorGreyAxisLine)
                .primaryColor(mColorGrey)
                .gridColor(mColorGreyGrid)
                .secondaryGridColor(mColorGreySecondaryGrid)
                .useTypeface(Typeface.SERIF)
                .build();

        mTocoChartConfig = ChartConfig.getTocoConfig()
                .dataLength(mDuration)
                .axisLineColor(mColorGreyAxisLine)
                .primaryColor(mColorGrey)
                .gridColor(mColorGreyGrid)
                .secondaryGridColor(mColorGreySecondaryGrid)
                .useTypeface(Typeface.SERIF)
                .xValueFormatter((value, axis) -> {
                    if (value > 0) {
                        int minutes = (int) (value / 60f);
                        int seconds = (int) (value % 60f);
                        return getString(R.string.research_x_min_sec_format, minutes, seconds);
                    } else {
                        return "";
                    }
                })
                .build();
    }

    /**
     * While one chart is being touched, touch is turned off on the other, so its own gestures
     * cannot push changes back. Scale, translate and double tap copy the viewport of the touched
     * chart to the other.
     */
    private OnChartGestureListener getChartGestureListener(LineChart sourceChart, LineChart secondarySync) {
        return new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent event, ChartTouchListener.ChartGesture chartGesture) {
                secondarySync.setTouchEnabled(false);
            }

            @Override
            public void onChartGestureEnd(MotionEvent event, ChartTouchListener.ChartGesture chartGesture) {
                secondarySync.setTouchEnabled(true);
            }

            @Override
            public void onChartLongPressed(MotionEvent event) {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent event) {
                synchronizeCharts(sourceChart, secondarySync);
            }

            @Override
            public void onChartSingleTapped(MotionEvent event) {
            }

            @Override
            public void onChartFling(MotionEvent event, MotionEvent event2, float velocityX, float velocityY) {

            }

            @Override
            public void onChartScale(MotionEvent event, float scaleX, float scaleY) {
                synchronizeCharts(sourceChart, secondarySync);
            }

            @Override
            public void onChartTranslate(MotionEvent event, float dX, float dY) {
                synchronizeCharts(sourceChart, secondarySync);
            }
        };
    }

    /**
     * Copying the touch matrix gives the other chart the same zoom and scroll. The final true
     * makes it redraw.
     */
    private void synchronizeCharts(LineChart sourceChart, LineChart chartToSync) {
        Matrix sourceMatrix = sourceChart.getViewPortHandler().getMatrixTouch();
        chartToSync.getViewPortHandler().refresh(sourceMatrix, chartToSync, true);
    }

    /**
     * View mode opens request creation for the stored examination. Recording mode either returns
     * the saved id to the caller that opened it for picking, or opens request creation with that
     * id. Both recording paths use the created model, which exists only after a successful save.
     */
    private void sendExamination() {
        if (mViewMode) {
            long id = mResearchInfo.Id;
            startActivity(CreateRequestActivity.Companion.createIntent(this, id));
        } else {
            if (!mSavingInProcess) {
                mBluetoothMonitorService.stopRecordWave();
                ExaminationMetaInfo createdModel = getCreatedModel();
                if (mIsShowToPickExaminationFromRequest) {
                    finishWithResultIntent(createdModel.ExaminationId);
                } else {
                    startActivity(CreateRequestActivity.Companion.createIntent(this, createdModel.ExaminationId));
                }
            }
        }
    }

    /**
     * The caller of showActivityForResult reads the id and the flag from this result.
     */
    private void finishWithResultIntent(long id) {
        Intent extras = new Intent();
        extras.putExtra("EXTRAS_EXAMINATION", id);
        extras.putExtra("EXTRAS_IS_EXAMINATION", true);
        setResult(Activity.RESULT_OK, extras);
        finish();
    }

    /**
     * The charts must be filled before loadRecord, and the step derived in setChartData also sets
     * the seek and highlight timing.
     */
    private void initialize() {
        setChartData();
        setButtonsState(false);
        loadRecord();
    }

    /**
     * Runs once per instance, because any existing entries make it return. The step is the
     * duration over the FHR value count: 1200 s and 4800 values give 0.25 and 250 ms. With no FHR
     * values and a positive duration the defaults stay. A duration of 0 or less becomes 1.
     */
    private void setChartData() {
        if (mResearchModel == null || !mFhrEntries.isEmpty() || !mTocoEntries.isEmpty()) {
            return;
        }
        int entriesCount = 0;
        if (mResearchModel.Fhr != null) {
            for (int i = 0; i < mResearchModel.Fhr.size(); i++) {
                entriesCount += mResearchModel.Fhr.get(i).yValues.size();
            }
        }
        if (mDuration > 0 && entriesCount > 0) {
            mChartStep = (float) mDuration / entriesCount;
            mEntryMoveDelay = (int) (mChartStep * 1000);
        } else if (mDuration <= 0) {
            mDuration = 1;
            updateTimerText(null);
        }
        createFhrDataSet();
        fillTocoChartData();

        // In view mode this toco set is drawn, while the hidden one from initChartDataSets stays
        // at index 1 for highlights. Both share mTocoEntries.
        LineDataSet tocoDataSet = new LineDataSet(mTocoEntries, null);
        mDataSetConfigurator.configure(tocoDataSet);
        ((LineData) mTocoChart.getData()).addDataSet(tocoDataSet);

        mFhrChart.notifyDataSetChanged();
        mTocoChart.notifyDataSetChanged();


        mFhrChart.invalidate();
        mTocoChart.invalidate();
    }

    /**
     * Each segment is placed on the x axis at its own startIndex offset. Move and reconnect
     * markers come from the custom data when it is present.
     */
    public void createFhrDataSet() {
        for (int i = 0; i < mResearchModel.Fhr.size(); i++) {
            MedicalResearchFhrChart chartModel = mResearchModel.Fhr.get(i);
            float startIndex = chartModel.startIndex;
            fillFhrChartData(chartModel.yValues, 0, startIndex);
        }
        if (mResearchModel.CustomData != null) {
            mFhrChart.setMovePoints(mResearchModel.CustomData.ChildMoveTime);
            mFhrChart.setReconnectPoints(mResearchModel.CustomData.ReconnectTime);
        }
    }

    /**
     * Toco samples get x equal to the index times the step, starting at 0. They are then padded
     * toward the duration.
     */
    private void fillTocoChartData() {

        for (int i = 0; i < mResearchModel.Toco.size(); i++) {
            mTocoEntries.add(new Entry(i * mChartStep, mResearchModel.Toco.get(i)));
        }
        if (mResearchModel.CustomData != null) {
            mTocoChart.setReconnectPoints(mResearchModel.CustomData.ReconnectTime);
        }
        synchronizeDataSets(mTocoEntries);
    }

    /**
     * Splits one FHR segment into separate data sets at gaps, so no line is drawn across missing
     * readings. Values below 1 are gaps. At a gap whose next value is valid, the points so far
     * become one set and a new set starts from that index. Every valid point is also appended to
     * mFhrEntries. Example: [140, 0, 0, 150, 152] gives one set [140] and one set [150, 152].
     */
    public void fillFhrChartData(List<Float> values, int difference, float startIndex) {
        // Callers pass difference 0, so every value is read. Point x is the index times the step
        // plus the segment start: with step 0.25 and start 30, index 4 lands at 31.
        List<Entry> fhrEntry = new ArrayList<>();
        for (int i = difference; i < values.size(); i++) {
            float value = values.get(i);
            if (value >= 1) {
                // One entry object in both lists, so a tapped point is found in mFhrEntries.
                Entry entry = new Entry(i * mChartStep + startIndex, value);
                fhrEntry.add(entry);
                mFhrEntries.add(entry);
            } else {
                // A gap followed by another gap is skipped here; only the last gap before a valid
                // value closes the current set.
                int newPointer = i + 1;
                if (newPointer < values.size()) {
                    if (values.get(newPointer) >= 1) {
                        if (fhrEntry.size() > 0) {
                            LineDataSet gapDataSet = new LineDataSet(fhrEntry, "");
                            mDataSetConfigurator.configure(gapDataSet);
                            ((LineData) mFhrChart.getData()).addDataSet(gapDataSet);
                        }
                        fhrEntry = new ArrayList<>();
                    }
                }
            }
        }
        // The run after the last gap, or the whole segment if there was no gap, becomes the final
        // set.
        if (fhrEntry.size() > 0) {
            LineDataSet fhrDataSet = new LineDataSet(fhrEntry, "");
            mDataSetConfigurator.configure(fhrDataSet);
            ((LineData) mFhrChart.getData()).addDataSet(fhrDataSet);
        }
    }

    // Pads the entries with empty points up to the examination duration
    private void synchronizeDataSets(List<Entry> entries) {
        if (entries.size() / 4 >= mDuration) return;
        // Padding starts one step after the last x and uses NaN values, so nothing is drawn but
        // the list reaches the duration. With duration 10, step 0.25 and last x 8, it adds 8.25
        // through 9.75, which is 7 entries.
        float toFill = entries.isEmpty() ? 0 : (entries.get(entries.size() - 1).getX() + mChartStep);
        for (float i = toFill; i < mDuration; i = i + mChartStep) {
            entries.add(new Entry(i, Float.NaN));
        }
    }

    /**
     * With a model already present, for example restored, it builds immediately and restores the
     * saved highlight. Otherwise it fetches by id, and the callback does nothing if a model
     * arrived in the meantime. mLoading is reset only on success, so after a failure a tap does
     * not retry the load.
     */
    private void loadExaminationData() {
        if (mResearchModel != null) {
            if (mShowTabbar) {
                mDeleteButton.enable();
                mSendButton.enable();
            }
            initialize();
            updateTimerText(mSelectedIndex);
            // Index 0 is not re-highlighted. An index past the end is clamped: a saved 500 with
            // 300 FHR entries becomes 299.
            if (mSelectedIndex != null && mSelectedIndex > 0) {
                if (mSelectedIndex >= mFhrEntries.size()) {
                    mSelectedIndex = (mFhrEntries.size() - 1);
                }
                mFhrChart.highlightValue(mFhrEntries.get(mSelectedIndex).getX(), 1, false);
                mTocoChart.highlightValue(mTocoEntries.get(mSelectedIndex).getX(), 1, false);
            }
            if (!mHasAnketa) {
                loadAnketa();
            }
            mLoading = false;
        } else {
            CifromedAPI.getInstance(this).Examination().GetExamination(mResearchInfo.Id, new OnRequestEntityComplete<MedicalResearch>() {
                @Override
                public void OnSuccess(RHSResponseObject response, MedicalResearch researchModel) {
                    super.OnSuccess(response, researchModel);
                    if (mResearchModel == null) {
                        mLoading = false;
                        mResearchModel = researchModel;
                        mDuration = mResearchModel.Duration;

                        if (mShowTabbar) {
                            mDeleteButton.enable();
                            mSendButton.enable();
                        }

                        initialize();
                        updateTimerText(0);
                        loadAnketa();
                    }
                }

                @Override
                public void OnFail(RHSResponseObject response, String error) {
                    super.OnFail(response, error);
                    if (mResearchModel == null) {
                        PSDialogUtils.doShowErrorFromResult(ActivityExamination.this, error);
                    }
                }
            });
        }
    }

    /**
     * The menu icon appears if at least one answer has a non-empty value. One is enough, so the
     * loop stops there. A failure leaves the icon hidden.
     */
    private void loadAnketa() {
        if (mResearchModel != null && mResearchModel.UserAnketaId > 0) {
            CifromedAPI.getInstance(this).Anketa().GetUserAnketa(mResearchModel.UserAnketaId, new OnRequestCollectionComplete<AnketaSurveyModel>() {
                @Override
                public void OnSuccess(RHSResponseObject response, ArrayList<AnketaSurveyModel> models) {
                    super.OnSuccess(response, models);
                    if (!models.isEmpty()) {
                        for (AnketaSurveyModel model : models) {
                            if (model.Answer.value != null && !model.Answer.value.equals("")) {
                                mHasAnketa = true;
                                invalidateOptionsMenu();
                                break;
                            }
                        }
                    }
                }

                @Override
                public void OnFail(RHSResponseObject response, String error) {
                    super.OnFail(response, error);
                }
            });
        }
    }

    /**
     * The URI is reused when already known, for example after rotation. Otherwise the file info is
     * fetched. A cached copy is used if one exists, and if not the file is downloaded and then
     * validated. A download failure reporting code 200 starts the whole lookup again. Playback is
     * possible only once mAudioUri is set.
     */
    private void loadRecord() {
        if (mAudioUri != null)
            return;

        ArrayList<String> files = new ArrayList<>();
        String recordId = mResearchModel.Filename;
        files.add(recordId);
        RHSJavaApi api = CifromedAPI.getInstance(this);
        OkHttpClient client = FileController.getClient();
        api.File().GetFilesInfo(client, files, new OnRequestFileCollectionComplete<FileInfo>() {
            @Override
            public void OnSuccess(RHSFileResponseObject response, ArrayList<FileInfo> models) {
                super.OnSuccess(response, models);
                FileInfo info = models.get(0);
                File cachedFile = PSFileUtils.getCachedFile(info.OriginName, PSDateUtils.dateStringToCalendarWithTime(info.CreateDate), info.Extension);
                if (cachedFile.exists()) {
                    mAudioUri = Uri.fromFile(cachedFile);
                } else {
                    api.File().GetFile(client, ActivityExamination.this, recordId, "", info.Extension.toLowerCase(), info.CreateDate, info.TotalSize, null, new OnRequestFileComplete() {
                        @Override
                        public void OnSuccess(RHSFileResponseObject response, File model) {
                            super.OnSuccess(response, model);
                            File validatedFile = PSFileUtils.validateCachedFile(recordId, info.OriginName, PSDateUtils.dateStringToCalendarWithTime(info.CreateDate), info.Extension);
                            mAudioUri = Uri.fromFile(validatedFile);
                        }

                        @Override
                        public void OnFail(RHSFileResponseObject response, String error) {
                            super.OnFail(response, error);
                            if (response.code == 200) {
                                loadRecord();
                            } else {
                                PSDialogUtils.doShowErrorFromResult(ActivityExamination.this, error);
                            }
                        }
                    });
                }
            }

            @Override
            public void OnFail(RHSFileResponseObject response, String error) {
                super.OnFail(response, error);
                PSDialogUtils.doShowErrorFromResult(ActivityExamination.this, error);
            }
        });
    }

    /**
     * Only points with y of 0 or more that are found in the source list count. Their index drives
     * the other chart's highlight, the readings, the timer and the audio position.
     */
    private OnChartValueSelectedListener getChartValueSelectedListener(List<Entry> sourceEntries, LineChart syncChart) {
        return new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                if (e.getY() >= 0) {
                    int x = sourceEntries.indexOf(e);
                    if (x != -1) {
                        syncChart.highlightValue(h.getX(), 1, false);
                        updateFhrTocoValues(x);
                        updateTimerText(x);
                        seekTo(x);
                    }
                }
            }

            @Override
            public void onNothingSelected() {

            }
        };
    }

    /**
     * Shows 0 for both readings when the index is null or outside either list. Values are rounded
     * for display.
     */
    private void updateFhrTocoValues(Integer index) {
        mSelectedIndex = index;
        float fhr = 0;
        float toco = 0;
        if (index != null && !mFhrEntries.isEmpty() && !mTocoEntries.isEmpty() && index < mFhrEntries.size() && index < mTocoEntries.size()) {
            fhr = mFhrEntries.get(index).getY();
            toco = mTocoEntries.get(index).getY();
        }
        mFhrTv.setText(String.valueOf(Math.round(fhr)));
        mTocoTv.setText(String.valueOf(Math.round(toco)));
    }

    /**
     * Elapsed time is the index times the step: index 250 at step 0.25 is 62.5 s, shown as 1:02
     * next to the total from mDuration. While playing, or once colored, the part before the first
     * slash is green, and the colored state sticks until the player stops.
     */
    private void updateTimerText(Integer selectedIndex) {
        int totalSeconds = mDuration;
        int totalMinutes = totalSeconds % 3600 / 60;
        int totalSecs = totalSeconds % 60;
        int fhrSeconds = 0, fhrMinutes = 0;
        if (selectedIndex != null) {
            fhrSeconds = (int) ((selectedIndex * mChartStep) % 60);
            fhrMinutes = (int) ((selectedIndex * mChartStep) % 3600) / 60;
        }
        String timeText = String.format(getString(R.string.medical_research_timer), fhrMinutes, fhrSeconds, totalMinutes, totalSecs);
        if ((mAudioPlayer != null && mAudioPlayer.isPlaying()) || mColoredTimer) {
            int index = timeText.indexOf("/");
            SpannableString spannable;
            spannable = new SpannableString(timeText);
            ForegroundColorSpan span = new ForegroundColorSpan(mColorGreenText);
            spannable.setSpan(span, 0, index, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            mHintTimerTv.setText(spannable);
            mColoredTimer = true;
        } else {
            mHintTimerTv.setTextColor(ContextCompat.getColor(this, R.color.colorAudioHint));
            mHintTimerTv.setText(timeText);
            mColoredTimer = false;
        }
    }

    /**
     * Shows a loading error if the audio is not yet fetched. The player is reused through reset or
     * created the first time. Preparing is asynchronous, and playback starts on prepare only if
     * the activity is not paused.
     */
    private void startPlayback() {
        if (mAudioUri == null) {
            PSDialogUtils.doShowErrorFromResult(this, getString(R.string.medical_research_loading_message));
            return;
        }
        if (mAudioPlayer != null) {
            mAudioPlayer.reset();
        } else {
            mAudioPlayer = new MediaPlayer();
        }
        mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mAudioPlayer.setDataSource(getApplicationContext(), mAudioUri);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        mAudioPlayer.prepareAsync();
        mAudioPlayer.setOnPreparedListener(mediaPlayer -> {
            if (!mIsActivityPaused) {
                resumePlayback();
            }
        });
    }

    /**
     * Returns whether it actually paused, which onPause records. Removing the runnable stops the
     * highlight loop at its current point.
     */
    private boolean pausePlayback() {
        if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
            mAudioPlayer.pause();
            mSeekHandler.removeCallbacks(mPlayRunnable);
            setButtonsState(false);
            return true;
        }
        return false;
    }

    /**
     * Seeks to the selected index if there is one, otherwise scrolls both charts to the start. It
     * then starts the player and the highlight loop. Errors release the player. On completion the
     * highlight returns to x 0 and the selection and green timer are cleared.
     */
    private void resumePlayback() {
        if (mAudioPlayer != null && !mAudioPlayer.isPlaying()) {
            if (mSelectedIndex != null && mSelectedIndex >= 0) {
                seekTo(mSelectedIndex);
            } else {
                moveTo(0);
            }
            mAudioPlayer.start();
            mAudioPlayer.setOnErrorListener((mediaPlayer, i, i1) -> {
                stopPlayback();
                return true;
            });
            highlightChartPlayback();
            setButtonsState(false);
            mAudioPlayer.setOnCompletionListener(mediaPlayer -> {
                mSeekHandler.removeCallbacks(mPlayRunnable);
                mFhrChart.highlightValue(0, 1);
                mTocoChart.highlightValue(0, 1);
                mSelectedIndex = null;
                updateFhrTocoValues(null);
                mColoredTimer = false;
                updateTimerText(null);
                setButtonsState(false);
            });
        }
    }

    /**
     * Callers check for a player first, because this dereferences it. The player is released and
     * set to null, so the next play creates a new one.
     */
    private void stopPlayback() {
        mAudioPlayer.stop();
        mAudioPlayer.release();
        mAudioPlayer = null;
        mSeekHandler.removeCallbacks(mPlayRunnable);
        mSelectedIndex = null;
        updateFhrTocoValues(null);
        updateTimerText(null);
    }

    /**
     * An index becomes milliseconds through mEntryMoveDelay: index 40 at 250 ms seeks to 10000 ms,
     * which matches x 10 at step 0.25.
     */
    private void seekTo(int i) {
        if (mAudioPlayer != null) {
            mAudioPlayer.seekTo(i * mEntryMoveDelay);
        }
    }

    /**
     * Takes the highlighted x from the FHR chart, then the toco chart, then 0. It moves one step
     * forward, advances the index and scrolls when within 5 units of the right edge. It then
     * schedules itself again after mEntryMoveDelay while currentPointer + 1 is below the FHR entry
     * count, and otherwise clears the highlights.
     */
    private void highlightChartPlayback() {
        float curValue;
        if (mFhrChart.getHighlighted() == null) {
            if (mTocoChart.getHighlighted() == null) {
                curValue = 0;
            } else {
                curValue = mTocoChart.getHighlighted()[0].getX();
            }
        } else {
            curValue = mFhrChart.getHighlighted()[0].getX();
        }
        float currentPointer = curValue;
        mFhrChart.highlightValue(currentPointer + mChartStep, 1, false);
        mTocoChart.highlightValue(currentPointer + mChartStep, 1, false);
        if (mSelectedIndex == null) {
            mSelectedIndex = 0;
        } else {
            mSelectedIndex++;
        }
        updateFhrTocoValues(mSelectedIndex);
        updateTimerText(mSelectedIndex);
        if (currentPointer > mFhrChart.getHighestVisibleX() - 5) {
            moveTo(currentPointer);
        }
        mPlayRunnable = () -> {
            if (currentPointer + 1 < mFhrEntries.size()) {
                highlightChartPlayback();
            } else {
                mFhrChart.highlightValues(null);
                mTocoChart.highlightValues(null);
            }
        };
        mSeekHandler.postDelayed(mPlayRunnable, mEntryMoveDelay);
    }

    /**
     * Places x near the right edge: with a visible range of 60 and x 100 the left edge goes to 45,
     * so 100 sits 5 units inside the right edge.
     */
    private void moveTo(float fl) {

        mFhrChart.moveViewToX(fl - mFhrChart.getVisibleXRange() + 5);
        mTocoChart.moveViewToX(fl - mTocoChart.getVisibleXRange() + 5);
    }

    /**
     * Returns the saved examination only while the service is connected and in Success. Otherwise
     * it returns null.
     */
    private ExaminationMetaInfo getCreatedModel() {
        if (mBluetoothMonitorService != null && mBluetoothMonitorService.getState() instanceof EState.Complete.Success) {
            return ((EState.Complete.Success) mBluetoothMonitorService.getState()).getExaminationModel();
        } else if (mBluetoothMonitorService != null && !(mBluetoothMonitorService.getState() instanceof EState.Complete.Success)) {
        }
        return null;
    }
}
