/*
 * Runs the screen where a patient composes and sends a consultation request: text or recorded
 * audio, attachments and examinations, specialization, doctor, day, time slot, communication
 * method, price, promo code and payment method. onCreate reads the launch extras to pick a mode
 * (doctor on duty, preset doctor, examination prefill or free choice) and wires every control.
 * Each choice updates a flag and calls updateSendBtnStatus, which gates sending. Price responses
 * fill shared fields rendered by renderPriceState, which also sets the paymentType read when the
 * request is built. Sending may pass contract and disclaimer dialogs, creates the consultation,
 * then opens payment or the request list.
 */
package ru.zalmevia.mobile.patient;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.bind.util.ISO8601Utils;
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.adapters.list.RecyclerViewAdapterExaminationList;
import ru.zalmevia.mobile.patient.api.RHSControllers.FileController;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation.CreateConsultationOnDutyRequest;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation.CreateConsultationRequest;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.payturepayment.PaymentInitRequest;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary.DictionaryModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.ExaminationRequestInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearch;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearchInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.File.AudioRecordsInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment.HistoryItem;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment.PaymentComboInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment.PaymentType;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment.PriceHistoryItem;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.AvailableSlotsModelResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.CallSettings;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DoctorSpecializationsModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctorprofile.DoctorProfileResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctors.DoctorItem;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.cards.PaymentCardsResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.requestprice.PaymentRequestPriceMidContract;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.requestprice.PaymentRequestPricePersonInfo;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.api.newApi.repository.Repository;
import ru.zalmevia.mobile.patient.api.newApi.repository.RepositoryProvider;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.createrequest.AllowCallPermissionDialog;
import ru.zalmevia.mobile.patient.createrequest.ConsultationDisclaimerDialog;
import ru.zalmevia.mobile.patient.createrequest.MidDepositTermsOfAgreementDialog;
import ru.zalmevia.mobile.patient.createrequest.MidOfertaDialog;
import ru.zalmevia.mobile.patient.createrequest.helpers.ConsultationSettingsDataSource;
import ru.zalmevia.mobile.patient.createrequest.model.PaymentPriceState;
import ru.zalmevia.mobile.patient.createrequest.model.PriceTitleValue;
import ru.zalmevia.mobile.patient.createrequest.model.PromoCodeInputState;
import ru.zalmevia.mobile.patient.createrequest.model.RequestViewModel;
import ru.zalmevia.mobile.patient.createrequest.model.communicationmethods.CommunicationMethodEnum;
import ru.zalmevia.mobile.patient.createrequest.model.communicationmethods.CommunicationMethodItemModel;
import ru.zalmevia.mobile.patient.createrequest.model.communicationmethods.CommunicationMethodsAdapter;
import ru.zalmevia.mobile.patient.doctorlist.DoctorsDataManager;
import ru.zalmevia.mobile.patient.doctorlist.ScheduleDayItem;
import ru.zalmevia.mobile.patient.doctorlist.ScheduleTimeItem;
import ru.zalmevia.mobile.patient.ktg.ActivityExamination;
import ru.zalmevia.mobile.patient.ktg.ActivityExaminationList;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.payment.PaymentCardListActivity;
import ru.zalmevia.mobile.patient.payment.PaymentWebActivity;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.ActivityPickDictionary;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSAudioBar;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSAudioRecorder;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSBottomSheetDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSExpandableHeader;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSFileLoaderResearchItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSInputControl;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSPickerDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSStateLinkItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.CustomTabManager;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.SelectableModelWrapper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.DBClass;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.PSTableDictionary;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.FileGroup;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFile;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFileManager;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.models.PSDoctorModel;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.times.TimeItemModel;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.times.TimesAdapter;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.DeviceHelper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCacheHelper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSStringUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.weekdays.WeekDayItemModel;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.weekdays.WeekdaysAdapter;
import ru.zalmevia.mobile.patient.specializations.SpecializationsActivity;
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent;
import ru.zalmevia.mobile.patient.ui.common.ConsultationEvent;
import ru.zalmevia.mobile.patient.utils.ErrorHelper;
import ru.zalmevia.mobile.patient.utils.RxHelper;

/**
 * Extends BaseChooseFileActivity: it overrides the base hooks addFile, setCountFiles, showFiles,
 * getFileEventListener and onFileManagesAddFileDone, and calls the inherited setActiveFileManager,
 * doesHasPermission and doCheckPermission. As a CustomTabStartActivity it receives
 * isOpenedInBrowser.
 */
public class ActivityNewRequest extends BaseChooseFileActivity
    implements CustomTabManager.CustomTabStartActivity {

  private static final String TAG = "ActivityNewRequest";

  private final Repository repository = RepositoryProvider.provideRepository();
  /**
   * Shared singleton. onCreate and onActivityResult read the picked doctor, profile, selected date
   * and schedule from it rather than from intent extras.
   */
  private final DoctorsDataManager doctorsDataManager = DoctorsDataManager.getInstance();

  /**
   * Intent extra keys shared by the static launchers below and onCreate. The two public
   * examination keys are also read back from result intents in onActivityResult.
   */
  private static final String SPEC_TITLE_EXTRAS = "SPEC_TITLE_EXTRAS";
  private static final String DOCTOR_ID_EXTRAS = "DOCTOR_ID_EXTRAS";
  private static final String DOCTOR_NAME_EXTRAS = "DOCTOR_NAME_EXTRAS";
  private static final String SLOTS_EXTRA = "SLOTS_EXTRA";
  private static final String IS_FROM_DOCTOR_LIST = "IS_FROM_DOCTOR_LIST";
  private static final String IS_FROM_WRITE = "IS_FROM_WRITE";
  private static final String EXTRA_DOCTOR_LIST_NEW_API = "EXTRA_DOCTOR_LIST_NEW_API";
  private static final String FROM_DOCTOR_PROFILE_EXTRA = "FROM_DOCTOR_PROFILE_EXTRA";
  private static final String DOCTOR_MODEL_EXTRA = "DOCTOR_MODEL_EXTRA";
  public static final String EXTRAS_IS_EXAMINATION = "EXTRAS_IS_EXAMINATION";
  public static final String EXTRAS_EXAMINATION = "EXTRAS_EXAMINATION";
  private static final int TITLE_MAX_LENGTH = 30;

  /**
   * DOCTOR_ON_DUTY_ID carries one of the four type constants below. onCreate maps each of them to
   * a fixed mTargetDoctorId and toolbar title; any other value leaves the id at 0.
   */
  private static final String DOCTOR_ON_DUTY_MODE = "DOCTOR_ON_DUTY_MODE";
  private static final String DOCTOR_ON_DUTY_ID = "DOCTOR_ON_DUTY_ID";
  public static final int THERAPIST_ID = 1;
  public static final int PEDIATRICIAN_ID = 2;
  public static final int INFECTIONIST_ID = 3;
  public static final int GYNECOLOGIST_ID = 4;

  /**
   * Dismissed in onDestroy. mCustomTabOpenedInBrowser is set through isOpenedInBrowser and makes
   * onResume leave for the request list.
   */
  private CustomTabManager mCustomTabManager;
  private boolean mCustomTabOpenedInBrowser;

  private NestedScrollView mScrollContainer;
  private PSInputControl mBody;
  private SwitchCompat mRequestSwitch;
  private ImageView mRequestSwitchTextIv;
  private ImageView mRequestSwitchAudioIv;
  private TextView textViewFullPrice;
  private PSPickerDialog mPromoDialog;
  private PSAudioBar mAudioBar;
  private ImageView mAudioRecordButton;
  private ImageView mRecordBackgroundCircle;
  private TextView mAudioRecordHint;
  private PSAudioRecorder mAudioRecorder;
  private View mRequestAudioContainer;
  private ImageView mSubmitRecordingButton;
  private ImageView mDismissRecordingButton;
  private PSBottomSheetDialog mSheetDialogFragment;
  private PSStateLinkItem mSliSpec;
  private PSStateLinkItem mSliDoctor;
  private PSStateLinkItem mSliDate;
  private PSStateLinkItem mSliPreferredCommunicationMethod;
  private RecyclerView mWeekDaysRv;
  private CommunicationMethodsAdapter mCommunicationMethodsAdapter;
  private RecyclerView mCommunicationMethodsRv;
  private TimesAdapter mTimesAdapter;
  private WeekdaysAdapter mWeekdaysAdapter;
  private RecyclerView mTimesRv;
  private PSStateLinkItem mSliTime;

  /**
   * Selection flags read by updateSendBtnStatus. Each is set by the matching adapter listener or
   * by the prefill in onCreate, and the date, time and method flags are reset when a new doctor is
   * picked.
   */
  private boolean mIsDoctorSelected;
  private boolean mIsTimeSelected;
  private boolean mIsDateSelected;
  private boolean mIsCommunicationMethodSelected;

  private ProgressBar progressBar;

  /**
   * Price data from the latest requestPrice or promo-code response. They are null until the first
   * response arrives, and every price helper treats null or empty as "no price".
   */
  private List<PaymentType> allowedPaymentTypes;
  private List<PriceHistoryItem> priceHistoryItems;
  private PaymentComboInfo comboInfo;
  /**
   * Payment type that is currently rendered. Each renderPriceState call overwrites it, and
   * getCurrentPrice, getCurrentComboId and both request builders read it.
   */
  private PaymentType paymentType = PaymentType.WITHOUT_OPTIONS;
  /**
   * Set only after the server accepts a code, so a rejected code is never sent with the request.
   */
  private String promoCode;

  /**
   * 0 means no doctor is chosen. The request builders send null in that case, and onCreate
   * requests a price only when the id is non-zero.
   */
  private long mTargetDoctorId;
  private String mTargetDoctorSpecName;
  private long mTargetDoctorSpec;
  /**
   * Numeric value of the chosen CommunicationMethodEnum, or null when nothing is selected.
   */
  private Integer mSelectedCommunicationMethodValue;
  private Button mSendButton;
  private String mCameraPhotoFileName;

  private EditText editTextPromoCodeInput;
  private TextView textViewPromoCodeInput;
  private View viewPromoCodeInput;
  private TextView textViewPromoCodeInputError;
  private CardView cardViewComboSubscription;
  private TextView textViewComboSubscriptionTitle;
  private ImageView imageViewComboSubscriptionLogo;
  private ImageView imageViewComboSubscriptionCardDivider;
  private ImageView imageViewComboSubscriptionIndicator;
  private PSFileManager mRecordsFileManager;
  private PSFileManager mFileManager;
  private ArrayList<MedicalResearchInfo> mExaminationsList;
  private RecyclerView mRVExaminations;
  private View mExaminationsRoot;

  private PSExpandableHeader mExpandableFiles;
  private PSExpandableHeader mEhExaminations;
  private List<SelectableModelWrapper<MedicalResearchInfo>> mExaminationItems;
  private SelectableModelWrapper.SelectionListener<MedicalResearchInfo> mExaminationListener;
  private RecyclerViewAdapterExaminationList mExaminationsAdapter;
  /**
   * There is one Disposable per RxJava chain. Each is disposed before it is reassigned, and all of
   * them are disposed in onDestroy.
   */
  private Disposable createConsultationDisposable;

  private Disposable getPaymentCardsDisposable;
  private Disposable getPaymentUrlDisposable;
  private Disposable promoCodeDisposable;
  private Disposable requestPriceDisposable;

  /**
   * Its pending callbacks are removed in onDestroy.
   */
  private final Handler handler = new Handler();
  /**
   * Resting scale of the recording circle. animateCircle grows it by up to 0.25 according to
   * volume.
   */
  private final float INITIAL_CIRCLE_SCALE = 0.75F;
  /**
   * Duration in milliseconds of each volume-driven circle animation.
   */
  private final int DIALOG_UPDATE_INTERVAL = 100;
  /**
   * Stays -1 unless doctor-on-duty mode reads the extra.
   */
  private int mDoctorOnDutyId = -1;

  /**
   * Recomputed on every updateSendBtnStatus call, from the audio record list or from the text body
   * depending on the switch.
   */
  private boolean mIsBodyEntered = true;
  private View mPaymentMethodBlock;
  private View viewPaymentMethodBlockDivider;
  private RadioGroup mPaymentMethodRg;
  /**
   * mMidContract comes from the price response; while it is set, a payment method choice is
   * required. The Oferta fields hold the person info and contract document shown in the contract
   * dialog. mMidOfertaAccepted records that the contract was created through the view model.
   */
  private PaymentRequestPriceMidContract mMidContract;
  private PaymentRequestPricePersonInfo mMidOfertaContractPersonInfo;
  private boolean mMidOfertaAccepted;
  private String mMidOfertaContractDocumentUrl;
  private String mMidOfertaContractDocumentFileName;
  private String mMidOfertaContractDocumentSize;

  /**
   * Registered as a lifecycle observer in onCreate; here it is used only to create the contract.
   */
  private RequestViewModel mViewModel;

  private ConsultationSettingsDataSource consultationSettingsDataSource;

  /**
   * isFromWrite and isFromDoctorList only choose which analytics event is dispatched after a
   * successful request.
   */
  private boolean isFromDoctorList;
  private boolean isFromWrite;
  private boolean mIsDoctorOnDutyMode;
  private View viewContent;
  private LinearLayout viewGroupPriceHistoryContainer;

  /**
   * Opens an empty request form; IS_FROM_WRITE only selects the analytics event.
   */
  public static void showActivity(Context context) {
    Intent showIntent = new Intent(context, ActivityNewRequest.class);
    showIntent.putExtra(IS_FROM_WRITE, true);
    context.startActivity(showIntent);
  }

  /**
   * Starts doctor-on-duty mode, which has no doctor, date or time pickers, only the body and the
   * communication method. doctorID must be one of the four type constants to get a target doctor
   * id and title.
   */
  public static void showActivityForDoctorOnDuty(Context context, int doctorID) {
    Intent showIntent = new Intent(context, ActivityNewRequest.class);
    showIntent.putExtra(DOCTOR_ON_DUTY_ID, doctorID);
    showIntent.putExtra(DOCTOR_ON_DUTY_MODE, true);
    showIntent.putExtra(IS_FROM_WRITE, true);
    context.startActivity(showIntent);
  }

  /**
   * Prefills the form from an examination request; onCreate passes this id to
   * loadExaminationRequestInfo.
   */
  public static void showActivity(Context context, long ExaminationId) {
    Intent showIntent = new Intent(context, ActivityNewRequest.class);
    showIntent.putExtra(EXTRAS_IS_EXAMINATION, true);
    showIntent.putExtra(EXTRAS_EXAMINATION, ExaminationId);
    context.startActivity(showIntent);
  }

  /**
   * Presets a doctor specialization and name. Without DOCTOR_MODEL_EXTRA or the new-API flag,
   * onCreate shows the name but sets no selection flag and builds no schedule.
   */
  public static void showActivity(Context context, long docSpecId, String docName,
      String docSpecName) {
    Intent showIntent = new Intent(context, ActivityNewRequest.class);
    showIntent.putExtra(FROM_DOCTOR_PROFILE_EXTRA, true);
    showIntent.putExtra(DOCTOR_ID_EXTRAS, docSpecId);
    showIntent.putExtra(DOCTOR_NAME_EXTRAS, docName);
    showIntent.putExtra(SPEC_TITLE_EXTRAS, docSpecName);
    context.startActivity(showIntent);
  }

  /**
   * Like the launcher above, plus the serialized doctor model. onCreate uses the model's slots,
   * optional selected date and time, and call settings to prefill the schedule.
   */
  public static void showActivity(Context context, PSDoctorModel psDoctorModel) {
    Intent showIntent = new Intent(context, ActivityNewRequest.class);
    showIntent.putExtra(FROM_DOCTOR_PROFILE_EXTRA, true);
    showIntent.putExtra(DOCTOR_ID_EXTRAS, psDoctorModel.psDoctorSpecModel.mDoctorSpecId);
    showIntent.putExtra(DOCTOR_NAME_EXTRAS, psDoctorModel.mDoctorName);
    showIntent.putExtra(SPEC_TITLE_EXTRAS, psDoctorModel.psDoctorSpecModel.mDoctorSpecName);
    showIntent.putExtra(DOCTOR_MODEL_EXTRA, psDoctorModel);
    context.startActivity(showIntent);
  }

  /**
   * EXTRA_DOCTOR_LIST_NEW_API makes onCreate take the schedule and selected date from
   * DoctorsDataManager instead of a serialized model. IS_FROM_DOCTOR_LIST selects the analytics
   * event.
   */
  public static Intent createIntent(Context context, DoctorItem item) {
    return new Intent(context, ActivityNewRequest.class)
        .putExtra(FROM_DOCTOR_PROFILE_EXTRA, true)
        .putExtra(EXTRA_DOCTOR_LIST_NEW_API, true)
        .putExtra(DOCTOR_ID_EXTRAS, item.getDoctorSpecializationId())
        .putExtra(DOCTOR_NAME_EXTRAS, item.getFullName())
        .putExtra(SPEC_TITLE_EXTRAS, item.getSpecializations())
        .putExtra(IS_FROM_DOCTOR_LIST, true);
  }

  /**
   * Same as the DoctorItem variant, but for a doctor profile. When both are stored in
   * DoctorsDataManager, onCreate prefers the profile's call settings.
   */
  public static Intent createIntent(Context context, DoctorProfileResponse item) {
    return new Intent(context, ActivityNewRequest.class)
        .putExtra(FROM_DOCTOR_PROFILE_EXTRA, true)
        .putExtra(EXTRA_DOCTOR_LIST_NEW_API, true)
        .putExtra(DOCTOR_ID_EXTRAS, item.getDoctorSpecializationId())
        .putExtra(DOCTOR_NAME_EXTRAS, item.getFullName())
        .putExtra(SPEC_TITLE_EXTRAS, item.getSpecializationsText())
        .putExtra(IS_FROM_DOCTOR_LIST, true);
  }

  private boolean mIsFromDoctorProfile;

  /**
   * Reads the launch extras, binds and configures every control, prefills the doctor, schedule and
   * methods for the launch mode, evaluates the send button once, and requests a price if a target
   * doctor id is already known.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_new_request);
    // Must run before the first updatePromoCodeInputState below, which already uses the promo-code
    // views that it looks up.
    bindViews();

    consultationSettingsDataSource = new ConsultationSettingsDataSource(getApplicationContext());
    mCustomTabManager = new CustomTabManager(this, true);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    mViewModel = ViewModelProviders.of(this).get(RequestViewModel.class);
    getLifecycle().addObserver(mViewModel);

    isFromDoctorList = getIntent().getBooleanExtra(IS_FROM_DOCTOR_LIST, false);
    isFromWrite = getIntent().getBooleanExtra(IS_FROM_WRITE, false);

    mIsDoctorOnDutyMode = getIntent().getBooleanExtra(DOCTOR_ON_DUTY_MODE, false);

    boolean isExamination = getIntent().getBooleanExtra(EXTRAS_IS_EXAMINATION, false);
    mIsFromDoctorProfile = getIntent().getBooleanExtra(FROM_DOCTOR_PROFILE_EXTRA, false);

    // The apply action starts disabled; the text watcher enables it as soon as the field holds any
    // text.
    updatePromoCodeInputState(PromoCodeInputState.INACTIVE);
    textViewPromoCodeInput.setOnClickListener(v -> {
      onApplyPromoCodeClick(editTextPromoCodeInput.getText().toString());
    });
    editTextPromoCodeInput.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text gives INACTIVE (apply disabled) and anything else gives ACTIVE. Because of
        // this, editing the code also clears an ERROR state.
        PromoCodeInputState state = s.toString().isEmpty()
            ? PromoCodeInputState.INACTIVE
            : PromoCodeInputState.ACTIVE;
        updatePromoCodeInputState(state);
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    // The keyboard's Done action applies the code just like the apply text. Other actions return
    // false so the default handling still runs.
    editTextPromoCodeInput.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        onApplyPromoCodeClick(editTextPromoCodeInput.getText().toString());
        return true;
      }
      return false;
    });

    cardViewComboSubscription.setOnClickListener(v -> {
      onComboSubscriptionClick();
    });

    // Maps each duty type to a fixed target id and toolbar title. An id outside the four constants
    // leaves mTargetDoctorId at 0, so no price is requested at the end of onCreate, and sets no
    // title here.
    if (mIsDoctorOnDutyMode) {
      mDoctorOnDutyId = getIntent().getIntExtra(DOCTOR_ON_DUTY_ID, -1);

      if (mDoctorOnDutyId == THERAPIST_ID) {
        mTargetDoctorId = 839;
        getSupportActionBar().setTitle(R.string.write_to_therapist);
      } else if (mDoctorOnDutyId == PEDIATRICIAN_ID) {
        mTargetDoctorId = 838;
        getSupportActionBar().setTitle(R.string.write_to_pediatrician);
      } else if (mDoctorOnDutyId == INFECTIONIST_ID) {
        mTargetDoctorId = 1036;
        getSupportActionBar().setTitle(R.string.write_to_infectionist);
      } else if (mDoctorOnDutyId == GYNECOLOGIST_ID) {
        mTargetDoctorId = 939;
        getSupportActionBar().setTitle(R.string.write_to_gynecologist);
      }
    } else {
      getSupportActionBar().setTitle(R.string.activity_new_request_label);
    }
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow);
    mScrollContainer = findViewById(R.id.scroll_container);

    mBody = findViewById(R.id.body);
    // The trailing asterisk marks a required field, as on the doctor, date, time and communication
    // method headers.
    mBody.setLabelText(getResources().getString(R.string.request) + " *");
    mBody.setRequestStyle();
    mBody.setPlaceholderText(getResources().getString(R.string.describe_your_problem));
    mBody.setUnderlineShort();
    mBody.setErrorText(getResources().getString(R.string.request_error));
    // Every edit re-evaluates the send button, because in text mode a non-empty body is one of its
    // conditions.
    mBody.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        updateSendBtnStatus();
      }
    });

    textViewFullPrice = findViewById(R.id.textViewFullPrice);

    // Tapping the agreement text opens the offer document for the locale reported by the API
    // client.
    ClickableSpan cs = new ClickableSpan() {
      @Override
      public void onClick(@NonNull View view) {
        String locale = CifromedAPI.configureLocale();

        String offerType =
            ActivityNewRequest.this.getResources().getString(R.string.user_agreement_type_offer);
        ActivityAgreement.showActivity(ActivityNewRequest.this, offerType, locale);
      }
    };

    SpannableString spannableString = new SpannableString(getString(R.string.agree_with));
    switch (CifromedAPI.configureLocale()) {
      case "ru":
        break;
      default:
    }
    // The span covers the whole string, so the entire text acts as one link. LinkMovementMethod is
    // what lets the span receive clicks.
    spannableString.setSpan(cs, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    TextView agreeWith = findViewById(R.id.agree_with);
    agreeWith.setText(spannableString);
    agreeWith.setMovementMethod(LinkMovementMethod.getInstance());

    mSendButton = findViewById(R.id.send_btn);
    // Validates again on click even though updateSendBtnStatus gates the button. Audio mode needs
    // at least one record and text mode a non-empty body. No file may still be transferring. With
    // a deposit contract, a payment method must be checked unless the price is zero.
    mSendButton.setOnClickListener(v -> {
      boolean hasError = false;

      if (mRequestSwitch.isChecked()) {
        if (mRecordsFileManager.getFiles().size() == 0) {
          showErrorAudio();
          hasError = true;
        }
      } else {
        if (mBody.getText().length() == 0) {
          mBody.showError();
          hasError = true;
        }
      }

      if (mFileManager.isDownloading() || mRecordsFileManager.isDownloading()) {
        new PSPickerDialog.Builder(ActivityNewRequest.this)
            .withText(R.string.file_dialog_loading_error)
            .withoutCancelButton()
            .build()
            .show();
        hasError = true;
      }

      // Example: a contract exists, no radio button is checked and the price is 500, so sending is
      // blocked. With a price of 0 or an unknown price (null) it passes.
      Long price = getCurrentPrice();
      if (mMidContract != null
          && mPaymentMethodRg.getCheckedRadioButtonId() == RadioGroup.NO_ID
          && (price != null && price != 0)) {
        hasError = true;
      }

      if (hasError) return;

      // If the price response asked for a contract popup, the contract has to be created once
      // before sending. The dialog callback creates it through the view model, and only its
      // response marks it accepted and continues to the disclaimer and the request.
      if (mMidOfertaContractPersonInfo != null) {
        if (mMidOfertaAccepted) {
          showDisclaimerIfNeededAndCreateRequest();
        } else {
          MidOfertaDialog.getInstance(mMidOfertaContractPersonInfo,
                  mMidOfertaContractDocumentSize,
                  mMidOfertaContractDocumentUrl,
                  personInfo -> mViewModel.createContract(mMidOfertaContractPersonInfo,
                              mTargetDoctorId,
                              mMidOfertaContractDocumentFileName)
                              .observe(ActivityNewRequest.this, response -> {
                                mMidOfertaAccepted = true;
                                showDisclaimerIfNeededAndCreateRequest();
                              }))
                  .show(getSupportFragmentManager(), MidDepositTermsOfAgreementDialog.TAG);
        }
      } else {
        showDisclaimerIfNeededAndCreateRequest();
      }
    });

    // The examination list view is inflated detached. setCountExaminations attaches it to the
    // header once there is something to show.
    mExaminationsList = new ArrayList<>();
    mExaminationsRoot = getLayoutInflater().inflate(R.layout.view_examination_recyclerview, null, false);
    mRVExaminations = mExaminationsRoot.findViewById(R.id.rvExaminations);
    mRVExaminations.setNestedScrollingEnabled(false);

    mExpandableFiles = findViewById(R.id.ehFiles);
    mExpandableFiles.setTitle(R.string.file_loader_title);
    mExpandableFiles.setSubtitle(R.string.emk_files_no_files);
    mExpandableFiles.setScrollContainer(mScrollContainer);
    // The plus button of the files header opens the inherited file chooser dialog.
    mExpandableFiles.setExpandableHeaderListener(this::showFileDialog);

    mEhExaminations = findViewById(R.id.ehExaminations);
    mEhExaminations.setTitle(R.string.emk_examinations);
    mEhExaminations.setSubtitle(R.string.emk_examinations_no_examinations);
    mEhExaminations.setScrollContainer(mScrollContainer);
    mEhExaminations.setExpandableHeaderListener(new PSExpandableHeader.PSExpandableHeaderListener() {

      @Override
      public void onPlusClicked() {
        // The current list is handed to the picker; the request-code 8 branch of onActivityResult
        // reads the returned selection.
        ActivityExaminationList.showActivityForResult(ActivityNewRequest.this,
            mExaminationsList, true, true);
      }
    });

    // Opening an examination needs WRITE_EXTERNAL_STORAGE. Without it, this callback only requests
    // the permission with code 1278. The delete callback here refreshes just the count;
    // loadExaminations later replaces this adapter.
    mExaminationsAdapter =
        new RecyclerViewAdapterExaminationList(
            ActivityNewRequest.this, mExaminationItems,
            PSFileLoaderResearchItem.ResearchItemType.Deletable,
            examination -> {
              if (doesHasPermission(
                      Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityExamination.showActivity(ActivityNewRequest.this, examination, false);
              } else {
                doCheckPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, 1278);
              }
            },
            position -> setCountExaminations());
    mRVExaminations.setAdapter(mExaminationsAdapter);

    // Prefill is asynchronous: the body, labels and examination list are filled as the API
    // callbacks arrive.
    if (isExamination) {
      loadExaminationRequestInfo(this, getIntent().getLongExtra(EXTRAS_EXAMINATION, -1));
    }

    mExaminationListener = new ExaminationSelectionListener();

    // mFileManager holds attachments and is handed to the base class through setActiveFileManager.
    // Audio records live in the separate mRecordsFileManager.
    mFileManager = new PSFileManager(ActivityNewRequest.this);
    mFileManager.showLastDivider(false);
    mFileManager.setFastDeleteMode(true);
    setActiveFileManager(mFileManager);

    mAudioBar = findViewById(R.id.audio_bar_view);

    mRequestAudioContainer = findViewById(R.id.request_audio_container);

    mRequestSwitch = findViewById(R.id.request_switch);
    mRequestSwitchTextIv = findViewById(R.id.request_switch_text);
    mRequestSwitchAudioIv = findViewById(R.id.request_switch_audio);
    // The two icons beside the switch only set its state, so all mode logic stays in the switch
    // listener.
    mRequestSwitchAudioIv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mRequestSwitch.setChecked(true);
      }
    });
    mRequestSwitchTextIv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mRequestSwitch.setChecked(false);
      }
    });

    // Checked means audio mode. A switch goes through only when the side being left is empty.
    // Otherwise the switch is flipped back, which re-enters this listener with the opposite value,
    // and getDialog asks for confirmation; its OK clears that side and sets the switch again.
    mRequestSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        hideErrorAudio();
        if (b) {
          mBody.clearFocus();
          if (getRequestText().isEmpty()) {
            toggleRequestContainer(true);
            mAudioBar.stop();
          } else {
            compoundButton.setChecked(false);
            getDialog(true).show();
          }
        } else {
          mBody.focus();
          if (mRecordsFileManager.getFiles().isEmpty()) {
            stopRecording();
            toggleRequestContainer(false);
          } else {
            compoundButton.setChecked(true);
            getDialog(false).show();
          }
        }
        updateSendBtnStatus();
      }
    });

    // The records manager uploads through the API client and file controller it is initialized
    // with, and reports clicks and deletions to getFileEventListener.
    mRecordsFileManager = findViewById(R.id.audio_records_fm);
    mRecordsFileManager.initialize(
        CifromedAPI.getInstance(ActivityNewRequest.this), FileController.getClient());

    mRecordsFileManager.setOnFileEventListener(getFileEventListener());

    // Highlights the playing file in whichever manager holds it. When the records manager's
    // highlightItem returns false, the attachment manager is tried next.
    mAudioBar.setPlaybackListener(new PSAudioBar.PlaybackListener() {
      @Override
      public void OnStart(String fileName) {
        if (!mRecordsFileManager.highlightItem(fileName, true)) {
          mFileManager.highlightItem(fileName, true);
        }
      }

      @Override
      public void OnComplete(String fileName) {
        if (!mRecordsFileManager.highlightItem(fileName, false)) {
          mFileManager.highlightItem(fileName, false);
        }
      }
    });

    mAudioRecordButton = findViewById(R.id.record_image_view);
    mRecordBackgroundCircle = findViewById(R.id.audio_record_button_animation_circle);
    // Starts at the resting scale, so the first volume animation grows from the size animateCircle
    // later returns to.
    mRecordBackgroundCircle.setScaleX(INITIAL_CIRCLE_SCALE);
    mRecordBackgroundCircle.setScaleY(INITIAL_CIRCLE_SCALE);
    mAudioRecordHint = findViewById(R.id.audio_bar_hint);
    mAudioRecordButton.setOnClickListener(getAudioClickListener());
    mDismissRecordingButton = findViewById(R.id.record_stop_image_view);
    mSubmitRecordingButton = findViewById(R.id.record_submit_image_view);
    mAudioRecorder = new PSAudioRecorder();
    // Both recorder callbacks are moved to the UI thread with runOnUiThread before they touch
    // views. A duration update that arrives after recording stopped or paused is dropped by the
    // isRecording check.
    mAudioRecorder.setRecordListener(new PSAudioRecorder.RecordListener() {
      @Override
      public void volumeUpdated(final float volume) {
        ActivityNewRequest.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            animateCircle(volume, DIALOG_UPDATE_INTERVAL);
          }
        });
      }

      @Override
      public void durationUpdated(final int duration) {
        ActivityNewRequest.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (mAudioRecorder.isRecording()) {
              updateRecordDurationText(duration);
            }
          }
        });
      }
    });
    // stopRecording returns the file and its duration as an ISO text. The file is uploaded as
    // AUDIO and, once uploaded, its duration is saved as additional properties. The send button is
    // re-evaluated after that second call, whether it succeeds or fails, because in audio mode the
    // records count as the body.
    mSubmitRecordingButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        final Pair<File, String> result = stopRecording();
        final File file = result.first;
        final String durationISO = result.second;
        mRecordsFileManager.add(
            file, FileGroup.AUDIO, null,
            new OnRequestEntityComplete<PSFile>() {
              @Override
              public void OnSuccess(RHSResponseObject rhsResponseObject, final PSFile psFile) {
                super.OnSuccess(rhsResponseObject, psFile);
                final AudioRecordsInfo additionalProperties =
                    new AudioRecordsInfo(durationISO);
                CifromedAPI.getInstance(ActivityNewRequest.this)
                    .File()
                    .SaveAdditionalProperties(
                        psFile.getFileId(), additionalProperties.getProperties(),
                        new OnRequestComplete() {
                          @Override
                          public void OnSuccess(RHSResponseObject rhsResponseObject) {
                            super.OnSuccess(rhsResponseObject);
                            hideErrorAudio();
                            updateSendBtnStatus();
                          }

                          @Override
                          public void OnFail(RHSResponseObject rhsResponseObject,
                                             String serviceMessage) {
                            super.OnFail(rhsResponseObject, serviceMessage);
                            updateSendBtnStatus();
                          }

                          @Override
                          public void OnStart(RHSResponseObject rhsResponseObject,
                                              AsyncTaskBase asyncTaskBase) {
                          }
                        }
                    );
              }

              @Override
              public void OnFail(RHSResponseObject rhsResponseObject, String serviceMessage) {
                super.OnFail(rhsResponseObject, serviceMessage);
              }

              @Override
              public void OnStart(RHSResponseObject rhsResponseObject,
                                  AsyncTaskBase asyncTaskBase, boolean b) {

              }
            }
        );
      }
    });
    // Stops the recorder and resets the controls. The file returned by stopRecording is discarded,
    // so it never reaches the records list.
    mDismissRecordingButton.setOnClickListener(v -> stopRecording());

    mSliTime = findViewById(R.id.sliTime);
    mTimesRv = findViewById(R.id.times_rv);
    // Four time slots per row.
    GridLayoutManager timesLayoutManager = new GridLayoutManager(this, 4);
    mTimesRv.setLayoutManager(timesLayoutManager);
    mTimesAdapter = new TimesAdapter();
    mTimesAdapter.setUseOneColorSelectMode(true);
    mTimesRv.setAdapter(mTimesAdapter);

    mSliDate = findViewById(R.id.sliDate);
    mWeekDaysRv = findViewById(R.id.weekdays_rv);
    LinearLayoutManager weekDaysLayoutManager =
        new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    mWeekDaysRv.setLayoutManager(weekDaysLayoutManager);
    mWeekdaysAdapter = new WeekdaysAdapter();
    // Disabled days stay selectable. Picking a day without slots still reaches the date listener,
    // whose initTimesForDate then explains why no time is offered.
    mWeekdaysAdapter.setUseCurrentDayIndicator(false);
    mWeekdaysAdapter.setCanSelectDisabled(true);
    mWeekDaysRv.setAdapter(mWeekdaysAdapter);

    // Outside doctor-on-duty mode, the specialization and doctor rows are shown. A doctor preset
    // at launch takes its schedule from one of two sources.
    if (!mIsDoctorOnDutyMode) {
      initSpecialization();
      initDoctor();

      if (mIsFromDoctorProfile && getIntent().getExtras() != null) {
        boolean isFromDoctorListWithNewApi = getIntent().getBooleanExtra(EXTRA_DOCTOR_LIST_NEW_API, false);
        // New-API path, reading from the DoctorsDataManager singleton. The form is prefilled only
        // when both a selected date and a schedule exist, and that same Date selects both the day
        // and the time.
        if (isFromDoctorListWithNewApi) {
          DoctorItem doctorItem = doctorsDataManager.doctorItem;
          DoctorProfileResponse doctorProfile = doctorsDataManager.doctorProfile;
          Date selectedDate = doctorsDataManager.selectedDate;
          List<ScheduleDayItem> scheduleDayItems = doctorsDataManager.scheduleDayItems;

          if (selectedDate != null && scheduleDayItems != null) {
            mIsDoctorSelected = true;
            initScheduleDayItems(scheduleDayItems);

            mWeekdaysAdapter.setSelectedDateIgnoringTime(selectedDate);
            mIsDateSelected = true;
            mSliDate.setContent(PSDateUtils.dateToDateStringWithDots(selectedDate));
            mSliDate.setAccentContent();

            // The day's times must be loaded before setSelectedTime can mark one of them.
            initTimesForDate(scheduleDayItems, selectedDate);

            mTimesAdapter.setSelectedTime(selectedDate);
            mIsTimeSelected = true;
            mSliTime.setContent(PSDateUtils.dateToTimeString(selectedDate));
            mSliTime.setAccentContent();

            // When both are present, the profile's call settings win over the list item's.
            if (doctorProfile != null) {
              initCommunicationMethods(new CallSettings(doctorProfile.getAllowAudio(), doctorProfile.getAllowVideo()));
            } else if (doctorItem != null) {
              initCommunicationMethods(new CallSettings(doctorItem.isAllowAudio(), doctorItem.isAllowVideo()));
            }
          }
        } else {
          // Serialized-model path. The model carries the slots, an optional selected date and
          // time, and call settings. A missing date or time leaves that flag false and the send
          // button disabled.
          PSDoctorModel psDoctorModel = (PSDoctorModel) getIntent().getExtras()
              .getSerializable(DOCTOR_MODEL_EXTRA);
          if (psDoctorModel != null) {
            mIsDoctorSelected = true;
            initWeekDays(psDoctorModel.mSlots);

            if (psDoctorModel.getSelectedDate() != null) {
              mWeekdaysAdapter.setSelectedDate(psDoctorModel.getSelectedDate());
              mIsDateSelected = true;
              mSliDate
                  .setContent(PSDateUtils.dateToDateStringWithDots(psDoctorModel.getSelectedDate()));
              mSliDate.setAccentContent();
              initTimesForDate(psDoctorModel.getSelectedDate(), psDoctorModel.mSlots);
            }
            if (psDoctorModel.getSelectedTime() != null) {
              mTimesAdapter.setSelectedTime(psDoctorModel.getSelectedTime());
              mIsTimeSelected = true;
              mSliTime.setContent(PSDateUtils.dateToTimeString(psDoctorModel.getSelectedTime()));
              mSliTime.setAccentContent();
            }
            initCommunicationMethods(psDoctorModel.mCallSettings);
          }
        }
      }
    } else {
      // In doctor-on-duty mode chat, audio and video are always offered.
      initCommunicationMethods(new CallSettings(true, true));
    }

    // First evaluation of the send button, using the flags set by the prefill above.
    updateSendBtnStatus();

    viewPaymentMethodBlockDivider = findViewById(R.id.viewPaymentMethodBlockDivider);
    mPaymentMethodBlock = findViewById(R.id.payment_method_block);

    mPaymentMethodRg = findViewById(R.id.payment_method_radio_group);
    // Each radio change re-renders the prices for the chosen method and re-evaluates sending.
    mPaymentMethodRg.setOnCheckedChangeListener((group, checkedId) -> {
      onPaymentMethodChanged(checkedId);
    });

    // Only an id known at launch (a preset doctor or an on-duty mapping) triggers a price request
    // here. Picking a doctor later calls requestPrice from onActivityResult.
    if (mTargetDoctorId != 0) {
      requestPrice();
    }
  }

  /**
   * Looks up the progress, content, price history, promo-code and combo subscription views that
   * the loading and price-rendering methods use.
   */
  private void bindViews() {
    progressBar = findViewById(R.id.progressBar);
    viewContent = findViewById(R.id.viewContent);
    viewGroupPriceHistoryContainer = findViewById(R.id.viewGroupPriceHistoryContainer);
    viewPromoCodeInput = findViewById(R.id.viewPromoCodeInput);
    textViewPromoCodeInput = findViewById(R.id.textViewPromoCodeInput);
    editTextPromoCodeInput = findViewById(R.id.editTextPromoCodeInput);
    textViewPromoCodeInputError = findViewById(R.id.textViewPromoCodeInputError);
    cardViewComboSubscription = findViewById(R.id.cardViewComboSubscription);
    imageViewComboSubscriptionCardDivider = findViewById(R.id.imageViewComboSubscriptionCardDivider);
    imageViewComboSubscriptionLogo = findViewById(R.id.imageViewComboSubscriptionLogo);
    imageViewComboSubscriptionIndicator = findViewById(R.id.imageViewComboSubscriptionIndicator);
    textViewComboSubscriptionTitle = findViewById(R.id.textViewComboSubscriptionTitle);
  }

  /**
   * From a doctor profile, the specialization is fixed text with no arrow. Otherwise a tap opens
   * the dictionary picker preselected with mTargetDoctorSpec, and onActivityResult applies the
   * result.
   */
  private void initSpecialization() {
    mSliSpec = findViewById(R.id.sliSpec);
    mSliSpec.setHeader(getString(R.string.event_label_specialization));
    mSliSpec.setContentPlaceHolder(getString(R.string.all));
    if (mIsFromDoctorProfile) {
      mTargetDoctorSpecName = getIntent().getStringExtra(SPEC_TITLE_EXTRAS);
      mSliSpec.setContent(mTargetDoctorSpecName);
      mSliSpec.hideArrow();
    } else {
      mSliSpec.setOnClickListener(v -> {
        ActivityPickDictionary.showForResultWithAllItem(this, 17,
            mTargetDoctorSpec);
      });
    }
  }

  /**
   * From a doctor profile, the name and target id come from the extras and the row does not react
   * to taps. Otherwise a tap opens the specializations screen with request code 1, and
   * onActivityResult reads the pick from DoctorsDataManager.
   */
  private void initDoctor() {
    View doctorBlock = findViewById(R.id.doctor_block);
    doctorBlock.setVisibility(View.VISIBLE);
    mSliDoctor = findViewById(R.id.sliDoctor);
    mSliDoctor.setHeader(getString(R.string.doctor) + " *");
    mSliDoctor.setContentPlaceHolder(getString(R.string.SpinnerNone));
    if (mIsFromDoctorProfile) {
      String docName = getIntent().getStringExtra(DOCTOR_NAME_EXTRAS);
      mSliDoctor.setContent(docName);
      mTargetDoctorId = getIntent().getLongExtra(DOCTOR_ID_EXTRAS, 0);
      mSliDoctor.hideArrow();
    } else {
      mSliDoctor.showArrow();
      mSliDoctor.setOnClickListener(v -> {
        startActivityForResult(
            SpecializationsActivity.createIntent(this, true),
            1
        );
      });
    }
  }

  /**
   * Builds one day entry per server slot group. Each entry parses the group's ISO 8601 date, marks
   * today, is enabled only when the group has slots, and counts as weekend for day indices 6 and
   * 7. The date listener loads that day's times, or clears them on deselection. Tapping the header
   * row shows or hides the day strip.
   */
  private void initWeekDays(final List<AvailableSlotsModelResponse> data) {
    View daysBlock = findViewById(R.id.date_block);
    daysBlock.setVisibility(View.VISIBLE);
    mSliDate.setHeader(getString(R.string.date) + " *");
    mSliDate.setContentPlaceHolder(getString(R.string.not_selected_she));
    Calendar calendarNow = Calendar.getInstance();
    Date dateNow = calendarNow.getTime();
    List<WeekDayItemModel> weekDayList = new ArrayList<>();
    for (AvailableSlotsModelResponse itemInData : data) {
      WeekDayItemModel weekDay = new WeekDayItemModel();
      try {
        weekDay.setDate(
            ISO8601Utils.parse(itemInData.getDate(), new java.text.ParsePosition(0)));
      } catch (ParseException e) {
        // A parse failure is only logged; the loop continues with this entry's date unset.
        Log.d(TAG, "error parse start date, e =" + e.getMessage());
        e.printStackTrace();
      }

      weekDay.setCurrentDay(
          PSDateUtils.isTwoDateEqualByDay(weekDay.getDate(), dateNow));
      weekDay.setEnabled(itemInData.getAvailableSlots().size() > 0);

      Calendar calendarDay = Calendar.getInstance();
      calendarDay.setTime(weekDay.getDate());
      boolean isSunOrSat =
          PSDateUtils.getDayIndex(calendarDay) == 6 || PSDateUtils.getDayIndex(calendarDay) == 7;

      weekDay.setWeekend(isSunOrSat);

      weekDayList.add(weekDay);
    }
    mWeekdaysAdapter.setData(weekDayList);
    mWeekdaysAdapter.setOnDateSelectedListener(date -> {
      if (date != null) {
        mIsDateSelected = true;
        mSliDate.setContent(PSDateUtils.dateToDateStringWithDots(date));
        mSliDate.setAccentContent();
        // The lambda captures data, so every later selection searches the same slot list.
        initTimesForDate(date, data);
      } else {
        mIsDateSelected = false;
        mSliDate.setContentPlaceHolder(getString(R.string.not_selected_she));
        mSliDate.setAccentHeader();
        clearTimeSlots();
      }
      updateSendBtnStatus();
    });
    mSliDate.setOnClickListener(v -> {
      if (mWeekDaysRv.getVisibility() == View.GONE) {
        mWeekDaysRv.setVisibility(View.VISIBLE);
        mSliDate.openArrow();
      } else {
        mWeekDaysRv.setVisibility(View.GONE);
        mSliDate.closeArrow();
      }
    });
  }

  /**
   * Same as initWeekDays, but for the new-API schedule. Its items already hold Date values and
   * time lists, so nothing is parsed.
   */
  private void initScheduleDayItems(final List<ScheduleDayItem> scheduleDayItems) {
    View daysBlock = findViewById(R.id.date_block);
    daysBlock.setVisibility(View.VISIBLE);
    mSliDate.setHeader(getString(R.string.date) + " *");
    mSliDate.setContentPlaceHolder(getString(R.string.not_selected_she));

    Calendar calendarNow = Calendar.getInstance();
    Date dateNow = calendarNow.getTime();
    List<WeekDayItemModel> weekDayList = new ArrayList<>();
    for (ScheduleDayItem item : scheduleDayItems) {
      WeekDayItemModel weekDay = new WeekDayItemModel();
      weekDay.setDate(item.getDate());
      weekDay.setCurrentDay(
          PSDateUtils.isTwoDateEqualByDay(weekDay.getDate(), dateNow));
      weekDay.setEnabled(!item.getScheduleTimeList().isEmpty());

      Calendar calendarDay = Calendar.getInstance();
      calendarDay.setTime(weekDay.getDate());
      boolean isSunOrSat =
          PSDateUtils.getDayIndex(calendarDay) == 6 || PSDateUtils.getDayIndex(calendarDay) == 7;

      weekDay.setWeekend(isSunOrSat);

      weekDayList.add(weekDay);
    }

    mWeekdaysAdapter.setData(weekDayList);
    mWeekdaysAdapter.setOnDateSelectedListener(date -> {
      if (date != null) {
        mIsDateSelected = true;
        mSliDate.setContent(PSDateUtils.dateToDateStringWithDots(date));
        mSliDate.setAccentContent();
        initTimesForDate(scheduleDayItems, date);
      } else {
        mIsDateSelected = false;
        mSliDate.setContentPlaceHolder(getString(R.string.not_selected_she));
        mSliDate.setAccentHeader();
        clearTimeSlots();
      }
      updateSendBtnStatus();
    });
    mSliDate.setOnClickListener(v -> {
      if (mWeekDaysRv.getVisibility() == View.GONE) {
        mWeekDaysRv.setVisibility(View.VISIBLE);
        mSliDate.openArrow();
      } else {
        mWeekDaysRv.setVisibility(View.GONE);
        mSliDate.closeArrow();
      }
    });
  }

  /**
   * Empties the times, collapses the time row and hides the time block. The null checks let it run
   * before the adapter or row exists.
   */
  private void clearTimeSlots() {
    if (mTimesAdapter != null) {
      mTimesAdapter.setData(Collections.emptyList());
    }
    if (mSliTime != null) {
      mSliTime.setContentPlaceHolder(getString(R.string.select_possible_time));
      mSliTime.closeArrow();
      mTimesRv.setVisibility(View.GONE);
    }
    View timesBlock = findViewById(R.id.time_block);
    timesBlock.setVisibility(View.GONE);
  }

  /**
   * Finds the slot group whose parsed date equals the chosen date and turns its epoch seconds into
   * times; for example, 90 becomes a Date 90,000 ms after the epoch. If that day has no slots, the
   * time row either says the doctor takes no patients soon or names the first later day that has
   * slots.
   */
  private void initTimesForDate(Date date, List<AvailableSlotsModelResponse> data) {
    View timesBlock = findViewById(R.id.time_block);
    timesBlock.setVisibility(View.VISIBLE);
    mSliTime.setHeader(getString(R.string.time) + " *");
    mSliTime.setContentPlaceHolder(getString(R.string.select_possible_time));

    List<TimeItemModel> timeSlots = new ArrayList<>();
    boolean isEnabledTimeSlot = false;

    for (AvailableSlotsModelResponse itemInData : data) {
      try {
        Date slotsDate =
            ISO8601Utils.parse(itemInData.getDate(), new java.text.ParsePosition(0));
        // Date.equals compares milliseconds, so the chosen date must match the parsed group date
        // exactly, as it does when the adapter returns one of the dates built in initWeekDays.
        if (slotsDate.equals(date)) {
          for (Long longTime : itemInData.getAvailableSlots()) {
            TimeItemModel timeItemModel = new TimeItemModel();
            Date newTime = new Date(longTime * 1000);
            timeItemModel.setDate(newTime);
            timeSlots.add(timeItemModel);
          }
          mTimesAdapter.setData(timeSlots);
          isEnabledTimeSlot = itemInData.getAvailableSlots().size() > 0;
          break;
        }
      } catch (ParseException e) {
        Log.d(TAG, "error parse start date, e =" + e.getMessage());
        e.printStackTrace();
      }
    }

    // Example: the chosen day is empty, the next group is empty, and the one after has slots. The
    // message then names the chosen day and that later day, both as dd.MM.yyyy. If no later group
    // has slots, the generic text stays.
    if (!isEnabledTimeSlot) {
      mSliTime.setContent(
          getString(R.string.in_the_near_future_the_doctor_does_not_accept));
      for (AvailableSlotsModelResponse itemInData : data) {
        try {
          Date slotsDate =
              ISO8601Utils.parse(itemInData.getDate(), new java.text.ParsePosition(0));
          if (slotsDate.after(date)) {
            if (itemInData.getAvailableSlots().size() > 0) {
              mSliTime.setContent(
                  getString(R.string.unfortunately_today_the_doctor_does_not_accept,
                      PSDateUtils.dateToDateString(date, "dd.MM.yyyy"),
                      PSDateUtils.dateToDateString(slotsDate, "dd.MM.yyyy")));
              break;
            }
          }
        } catch (ParseException e) {
          Log.d(TAG, "error parse start date, e =" + e.getMessage());
          e.printStackTrace();
        }
      }
    }

    // Re-registered on each day change. The time flag follows the adapter's selection and turns
    // false on deselection.
    mTimesAdapter.setOnTimeSelectedListener(time -> {
      if (time != null) {
        mIsTimeSelected = true;
        mSliTime.setContent(PSDateUtils.dateToTimeString(time.getDate()));
        mSliTime.setAccentContent();
      } else {
        mIsTimeSelected = false;
        mSliTime.setContentPlaceHolder(getString(R.string.select_possible_time));
        mSliTime.setAccentHeader();
      }
      updateSendBtnStatus();
    });
    mSliTime.setOnClickListener(v -> {
      if (mTimesRv.getVisibility() == View.GONE) {
        mTimesRv.setVisibility(View.VISIBLE);
        mSliTime.openArrow();
      } else {
        mTimesRv.setVisibility(View.GONE);
        mSliTime.closeArrow();
      }
    });
  }

  /**
   * Schedule variant: days are matched with PSDateUtils.areDatesEqual instead of exact Date
   * equality, and the times are already Date values. The fallback message works as in the slot
   * variant.
   */
  private void initTimesForDate(List<ScheduleDayItem> scheduleDayItems, Date date) {
    View timesBlock = findViewById(R.id.time_block);
    timesBlock.setVisibility(View.VISIBLE);
    mSliTime.setHeader(getString(R.string.time) + " *");
    mSliTime.setContentPlaceHolder(getString(R.string.select_possible_time));

    List<TimeItemModel> scheduleTimes = new ArrayList<>();
    boolean isEnabledTimeSlot = false;

    for (ScheduleDayItem item : scheduleDayItems) {
      boolean isDateEquals = PSDateUtils.areDatesEqual(item.getDate(), date);
      if (isDateEquals) {
        for (ScheduleTimeItem scheduleTimeItem : item.getScheduleTimeList()) {
          TimeItemModel slotTime = new TimeItemModel();
          slotTime.setDate(scheduleTimeItem.getDate());
          scheduleTimes.add(slotTime);
        }

        mTimesAdapter.setData(scheduleTimes);
        isEnabledTimeSlot = !item.getScheduleTimeList().isEmpty();
        break;
      }
    }

    if (!isEnabledTimeSlot) {
      mSliTime.setContent(getString(R.string.in_the_near_future_the_doctor_does_not_accept));
      for (ScheduleDayItem item : scheduleDayItems) {
        if (item.getDate().after(date) && !item.getScheduleTimeList()
            .isEmpty()) {
          mSliTime.setContent(getString(R.string.unfortunately_today_the_doctor_does_not_accept,
              PSDateUtils.dateToDateString(date, "dd.MM.yyyy"),
              PSDateUtils.dateToDateString(item.getDate(), "dd.MM.yyyy")));
          break;
        }
      }
    }

    mTimesAdapter.setOnTimeSelectedListener(time -> {
      if (time != null) {
        mIsTimeSelected = true;
        mSliTime.setContent(PSDateUtils.dateToTimeString(time.getDate()));
        mSliTime.setAccentContent();
      } else {
        mIsTimeSelected = false;
        mSliTime.setContentPlaceHolder(getString(R.string.select_possible_time));
        mSliTime.setAccentHeader();
      }
      updateSendBtnStatus();
    });
    mSliTime.setOnClickListener(v -> {
      if (mTimesRv.getVisibility() == View.GONE) {
        mTimesRv.setVisibility(View.VISIBLE);
        mSliTime.openArrow();
      } else {
        mTimesRv.setVisibility(View.GONE);
        mSliTime.closeArrow();
      }
    });
  }

  /**
   * Rebuilds the adapter from the call settings on every call, so picking another doctor replaces
   * the offered methods. Choosing audio or video starts the call permission check, and deselecting
   * clears the stored value.
   */
  private void initCommunicationMethods(final CallSettings callSettings) {
    View communicationMethodsBlock = findViewById(R.id.communication_methods_block);
    communicationMethodsBlock.setVisibility(View.VISIBLE);

    mSliPreferredCommunicationMethod = findViewById(R.id.sliPreferredCommunicationMethod);
    mSliPreferredCommunicationMethod
        .setHeader(getString(R.string.preferred_communication_method) + " *");
    mSliPreferredCommunicationMethod.setContentPlaceHolder(getString(R.string.not_selected));

    mCommunicationMethodsRv = findViewById(R.id.communication_methods_rv);
    LinearLayoutManager layoutManager =
        new LinearLayoutManager(ActivityNewRequest.this, LinearLayoutManager.HORIZONTAL, false);
    mCommunicationMethodsRv.setLayoutManager(layoutManager);
    mCommunicationMethodsAdapter = new CommunicationMethodsAdapter();
    List<CommunicationMethodItemModel> methodList = getCommunicationMethodsArray(callSettings);
    mCommunicationMethodsAdapter.setData(methodList);
    mCommunicationMethodsRv.setAdapter(mCommunicationMethodsAdapter);
    mCommunicationMethodsAdapter.setOnCommunicationMethodSelectedListener(cme -> {
      if (cme != null) {
        mIsCommunicationMethodSelected = true;
        mSliPreferredCommunicationMethod.setContent(cme.strName(ActivityNewRequest.this));
        mSliPreferredCommunicationMethod.setAccentContent();
        mSelectedCommunicationMethodValue = cme.value();
        if (cme
            == CommunicationMethodEnum
            .AUDIO_CALL
            || cme
            == CommunicationMethodEnum
            .VIDEO_CALL) {
          checkPermissions();
        }
      } else {
        mIsCommunicationMethodSelected = false;
        mSliPreferredCommunicationMethod.setContentPlaceHolder(getString(R.string.not_selected));
        mSliPreferredCommunicationMethod.setAccentHeader();
        mSelectedCommunicationMethodValue = null;
      }
      updateSendBtnStatus();
    });
    mSliPreferredCommunicationMethod.setOnClickListener(v -> {
      if (mCommunicationMethodsRv.getVisibility() == View.GONE) {
        mCommunicationMethodsRv.setVisibility(View.VISIBLE);
        mSliPreferredCommunicationMethod.openArrow();
      } else {
        mCommunicationMethodsRv.setVisibility(View.GONE);
        mSliPreferredCommunicationMethod.closeArrow();
      }
    });
  }

  /**
   * Asks for camera, microphone, audio settings and phone state in one Dexter request. When
   * Android wants a rationale, a dialog continues or cancels the pending request through the
   * token. After each completed check, any permanently denied permission brings a dialog that
   * opens the app settings, and the one-time protected-app dialog follows.
   */
  private void checkPermissions() {
    Dexter.withActivity(this).
        withPermissions(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.READ_PHONE_STATE)
        .withListener(new MultiplePermissionsListener() {
          @Override
          public void onPermissionsChecked(MultiplePermissionsReport report) {
            Log.d(TAG, "onPermissionsChecked");
            if (report.isAnyPermissionPermanentlyDenied()) {
              AllowCallPermissionDialog.getInstance(
                      new AllowCallPermissionDialog.OnAcceptBtnClickListener() {
                        @Override
                        public void onCancelBtnClicked() {
                        }

                        @Override
                        public void onAcceptBtnClicked() {
                          DeviceHelper.openAppSettings(ActivityNewRequest.this);
                        }
                      }, true
                  )
                  .show(getSupportFragmentManager(), AllowCallPermissionDialog.TAG);
            }
            showDialogAddAppToProtected();
          }

          @Override
          public void onPermissionRationaleShouldBeShown(List<PermissionRequest>
                                                             permissions,
                                                         PermissionToken token) {
            Log.d(TAG, "onPermissionRationaleShouldBeShown");
            AllowCallPermissionDialog dialog = AllowCallPermissionDialog.getInstance(
                    new AllowCallPermissionDialog.OnAcceptBtnClickListener() {
                      @Override
                      public void onCancelBtnClicked() {
                        token.cancelPermissionRequest();
                      }

                      @Override
                      public void onAcceptBtnClicked() {
                        token.continuePermissionRequest();
                      }
                    }, false
                );
            // Not cancelable, so a back press or an outside tap cannot dismiss it without either
            // button resolving the token.
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), AllowCallPermissionDialog.TAG);
          }
        }).withErrorListener(
        error -> Log.d(TAG, "dexter error = " + error.toString())
    ).check();
  }

  /**
   * Shown at most once: the preference flag is set right after the first display.
   */
  private void showDialogAddAppToProtected() {
    boolean wasShownPart2 = PSPreferences.getAskedProtectAppPart2(this);
    if (!wasShownPart2) {
      PSCommonUtils.showDialogAddAppToProtected(this);
      PSPreferences.setAskedProtectAppPart2(this, true);
    }
  }

  /**
   * Chat is always first; audio and video follow when the settings allow them. Example: audio
   * true, video false gives [CHAT, AUDIO_CALL].
   */
  private List<CommunicationMethodItemModel> getCommunicationMethodsArray(
      CallSettings callSettings) {

    List<CommunicationMethodItemModel> items = new ArrayList<>();
    CommunicationMethodItemModel itemChat = new CommunicationMethodItemModel();
    itemChat.setMethod(CommunicationMethodEnum.CHAT);
    items.add(itemChat);
    if (callSettings.IsAudioAvailable) {
      CommunicationMethodItemModel itemAudio = new CommunicationMethodItemModel();
      itemAudio.setMethod(CommunicationMethodEnum.AUDIO_CALL);
      items.add(itemAudio);
    }
    if (callSettings.IsVideoAvailable) {
      CommunicationMethodItemModel itemVideo = new CommunicationMethodItemModel();
      itemVideo.setMethod(CommunicationMethodEnum.VIDEO_CALL);
      items.add(itemVideo);
    }
    return items;
  }

  /**
   * After a payment page opened in an external browser, returning here leaves for the request
   * list.
   */
  @Override
  protected void onResume() {
    super.onResume();

    if (mCustomTabOpenedInBrowser) {
      closeAfterRequestCreation();
    }
  }

  /**
   * Releases the player, recorder, custom tab and pending handler callbacks, and disposes every Rx
   * chain so that no result handler touches views after destruction.
   */
  @Override
  protected void onDestroy() {
    mAudioBar.stopAndRelease();
    mAudioRecorder.stop();
    mCustomTabManager.dismiss();
    handler.removeCallbacksAndMessages(null);

    RxHelper.dispose(getPaymentCardsDisposable);
    RxHelper.dispose(getPaymentUrlDisposable);
    RxHelper.dispose(createConsultationDisposable);
    RxHelper.dispose(requestPriceDisposable);
    RxHelper.dispose(promoCodeDisposable);

    super.onDestroy();
  }

  /**
   * Pauses playback and any running recording when the screen loses focus.
   */
  @Override
  protected void onPause() {
    super.onPause();
    mAudioBar.pause();
    pauseRecording();
  }

  /**
   * Handles these request codes: 1 for a picked doctor (read from DoctorsDataManager), 18 for a
   * specialization pick (resultCode 1 clears it), 8 for picked examinations, and 38 for a finished
   * payment screen.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A new doctor invalidates everything tied to the old one. Schedule, date, time and method
    // flags, contract and offer state, and the checked payment method are reset before prices are
    // fetched for the new id.
    if (requestCode == 1) {
      DoctorItem doctorItem = doctorsDataManager.pickedDoctorItem;
      DoctorProfileResponse doctorProfileResponse = doctorsDataManager.pickedDoctorProfile;
      if (doctorItem != null) {
        mIsDoctorSelected = true;
        mTargetDoctorSpecName = doctorItem.getSpecializations();
        mSliDoctor.setContent(doctorItem.getFullName());
        mSliSpec.setContent(mTargetDoctorSpecName);

        // The doctor's specialization id becomes the target id sent with the request and used for
        // pricing.
        mTargetDoctorId = doctorItem.getDoctorSpecializationId();
        mSliSpec.setOnClickListener(v -> ActivityPickDictionary
            .showForResultWithAllItem(ActivityNewRequest.this, 17,
                mTargetDoctorSpec));
        clearTimeSlots();
        initScheduleDayItems(doctorsDataManager.pickedScheduleDayItems);
        initCommunicationMethods(new CallSettings(doctorItem.isAllowAudio(), doctorItem.isAllowVideo()));
        mIsTimeSelected = false;
        mIsDateSelected = false;
        mIsCommunicationMethodSelected = false;
        mMidContract = null;
        mMidOfertaContractPersonInfo = null;
        mMidOfertaAccepted = false;
        mMidOfertaContractDocumentSize = null;
        mMidOfertaContractDocumentUrl = null;
        mPaymentMethodRg.clearCheck();
        mPaymentMethodBlock.setVisibility(View.GONE);
        viewPaymentMethodBlockDivider.setVisibility(View.GONE);
        updateSendBtnStatus();

        requestPrice();

      } else if (doctorProfileResponse != null) {
        mIsDoctorSelected = true;
        mTargetDoctorSpecName = doctorProfileResponse.getSpecializationsText();
        mSliDoctor.setContent(doctorProfileResponse.getFullName());
        mSliSpec.setContent(mTargetDoctorSpecName);

        mTargetDoctorId = doctorProfileResponse.getDoctorSpecializationId();
        mSliSpec.setOnClickListener(v -> ActivityPickDictionary
            .showForResultWithAllItem(ActivityNewRequest.this
                , 17, mTargetDoctorSpec));
        clearTimeSlots();
        initScheduleDayItems(doctorsDataManager.pickedScheduleDayItems);
        initCommunicationMethods(new CallSettings(doctorProfileResponse.getAllowAudio(), doctorProfileResponse.getAllowVideo()));
        mIsTimeSelected = false;
        mIsDateSelected = false;
        mIsCommunicationMethodSelected = false;
        mMidContract = null;
        mMidOfertaContractPersonInfo = null;
        mMidOfertaAccepted = false;
        mMidOfertaContractDocumentSize = null;
        mMidOfertaContractDocumentUrl = null;
        mPaymentMethodRg.clearCheck();
        mPaymentMethodBlock.setVisibility(View.GONE);
        updateSendBtnStatus();

        requestPrice();
      }
    }
    // A specialization pick resets the doctor: the target id becomes 0 and the doctor row is
    // cleared, while the picked specialization id and name are stored.
    if (requestCode == 18) {
      if (data != null) {
        if (data.getExtras() != null) {
          mIsDoctorSelected = false;
          mSliSpec
              .setContent(data.getStringExtra("EXTRA_SELECTED_ITEM_NAME"));
          mSliDoctor.setContent();
          mTargetDoctorSpec = data.getExtras().getLong(
              "EXTRA_SELECTED_ITEM_ID", 0);
          mTargetDoctorSpecName = data.getExtras().getString(
              "EXTRA_SELECTED_ITEM_NAME");
          mTargetDoctorId = 0;
        }
      }
    }
    // Runs after the branch above: resultCode 1 also clears the specialization itself.
    if (requestCode == 18 && resultCode == 1) {
      mTargetDoctorId = 0;
      mSliDoctor.setContent();
      mTargetDoctorSpec = 0;
      mSliSpec.setContent();
      mIsDoctorSelected = false;
    }
    // The picker returns either one examination id, which is fetched by getExaminationById, or a
    // parcelable array that replaces the whole list.
    if (requestCode == 8
        && resultCode == Activity.RESULT_OK) {
      if (data != null && data.getExtras() != null) {
        if (data.getBooleanExtra(EXTRAS_IS_EXAMINATION, false)) {
          getExaminationById(ActivityNewRequest.this,
              data.getLongExtra(EXTRAS_EXAMINATION, -1));
        } else {
          Parcelable[] parcelables =
              data.getExtras().getParcelableArray("EXTRA_REQUEST_LIST");
          if (parcelables != null) {
            // Arrays.copyOf with a target class turns the Parcelable[] into a
            // MedicalResearchInfo[]; an element of any other type would throw ArrayStoreException.
            MedicalResearchInfo[] examinationModels = Arrays.copyOf(
                parcelables,
                parcelables.length,
                MedicalResearchInfo[].class);
            mExaminationsList = new ArrayList<>(Arrays.asList(examinationModels));
            loadExaminations(mExaminationsList);
            setCountExaminations();
            mEhExaminations.setExpanded(true);
          }
        }
      }
    }
    // Both the card list and the web payment screens are started with code 38. Whatever their
    // result, the form is left for the request list.
    if (requestCode == 38) {
      closeAfterRequestCreation();
    }
  }

  /**
   * Starts the request list in a new, cleared task. It passes the selected slot time in
   * milliseconds and whether this was a doctor-on-duty request.
   */
  private void closeAfterRequestCreation() {
    Intent intent = new Intent(this, ActivityRequestList.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.putExtra("EXTRA_REQUEST_DATE", mTimesAdapter.getSelectedTime().getTime());
    intent.putExtra("EXTRA_REDIRECTION_AFTER_REQUEST_CREATION", true);
    intent.putExtra("EXTRA_REDIRECTION_AFTER_REQUEST_CREATION_IS_DOCTOR_ON_DUTY", mIsDoctorOnDutyMode);
    startActivity(intent);
  }

  /**
   * Rewraps the list and builds a fresh adapter on each call. Its delete callback removes the same
   * position from mExaminationsList, so getExaminationsIds no longer sends a deleted examination.
   */
  private void loadExaminations(ArrayList<MedicalResearchInfo> examinations) {
    if (mExaminationItems != null && mExaminationItems.size() > 0) {
      mExaminationItems.clear();
    }

    mExaminationItems = SelectableModelWrapper.wrapModelList(
        examinations,
        true,
        mExaminationListener);

    mExaminationsAdapter =
        new RecyclerViewAdapterExaminationList(
            ActivityNewRequest.this, mExaminationItems,
            PSFileLoaderResearchItem.ResearchItemType.Deletable,
            examination -> {
              if (doesHasPermission(
                      Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityExamination.showActivity(ActivityNewRequest.this, examination,
                    false);
              } else {
                doCheckPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, 1278);
              }
            },
            position -> {
              mExaminationsList.remove(position);
              setCountExaminations();
            });
    mRVExaminations.setAdapter(mExaminationsAdapter);
  }

  /**
   * Receives selection changes of the wrapped examinations and ignores them. The attached list
   * changes only through loading and the delete callback.
   */
  private class ExaminationSelectionListener
      implements SelectableModelWrapper.SelectionListener<MedicalResearchInfo> {

    @Override
    public void OnSelectionChanged(SelectableModelWrapper<MedicalResearchInfo> examination,
                                   boolean selected) {

    }
  }

  /**
   * The disclaimer appears only when the app setting asks for it and this is the first
   * consultation. Accepting it clears the first-consultation flag before the request is created,
   * so it is not shown again.
   */
  private void showDisclaimerIfNeededAndCreateRequest() {
    if (PSApplication.getInstance().isShowDisclaimerFirstConsultation()
        && consultationSettingsDataSource.isFirstConsultation()) {
      ConsultationDisclaimerDialog.newInstance()
          .setOnAction(() -> {
            consultationSettingsDataSource.setIsFirstConsultation(false);
            createRequest();
            return null;
          })
          .show(getSupportFragmentManager(), ConsultationDisclaimerDialog.getTAG());
    } else {
      createRequest();
    }
  }

  /**
   * Doctor-on-duty requests use their own endpoint. With a deposit contract and the deposit method
   * checked, the terms dialog must be accepted first, and it calls createConsultation itself.
   */
  private void createRequest() {
    if (mIsDoctorOnDutyMode) {
      createConsultationOnDuty();
    } else if (mMidContract != null
        && mPaymentMethodRg.getCheckedRadioButtonId() == R.id.payment_by_deposit_mid) {
      MidDepositTermsOfAgreementDialog.getInstance(mMidContract.getTermsOfAgreementText(),
          this::createConsultation)
          .show(getSupportFragmentManager(), MidDepositTermsOfAgreementDialog.TAG);
    } else {
      createConsultation();
    }
  }

  /**
   * Builds the request from the current form. Audio mode sends a fixed string resource instead of
   * the body, and a target id of 0 becomes null. The slot goes in whole seconds (90,000 ms gives
   * 90), and the selected day as a local date-time string. The price is read before the call and
   * passed to getPaymentUrl with the new id.
   */
  private void createConsultation() {
    CreateConsultationRequest request = new CreateConsultationRequest(
        mRequestSwitch.isChecked() ? getString(R.string.audio_request) : mBody.getText(),
        (mTargetDoctorId == 0) ? null : mTargetDoctorId,
        mTimesAdapter.getSelectedTime().getTime() / 1000L,
        PSDateUtils.dateToDateString(
            mWeekdaysAdapter.getSelectedDate(),
            "yyyy-MM-dd'T'HH:mm:ss"),
        mSelectedCommunicationMethodValue,
        promoCode,
        getMidContractId(),
        getFiles(),
        getAudioRecords(),
        getExaminationsIds(),
        PSApplication.getInstance().getAppVersion(),
        getCurrentComboId(),
        paymentType.getValue());

    Long price = getCurrentPrice();

    // Disposes any earlier create call before starting a new one.
    RxHelper.dispose(createConsultationDisposable);
    createConsultationDisposable = repository.createConsultation(request)
        .map(response -> response.requestId)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(disposable -> {
          mSendButton.setEnabled(false);
          showLoading();
        })
        .subscribe(
            requestId -> {
              getPaymentUrl(requestId, price);
              reportEventToYandexMetrica();
            },
            t -> {
              hideLoading();
              handleCreateConsultationError(t);
            }
        );
  }

  /**
   * Same flow without date, time or contract fields. Success goes straight to the request list,
   * with no payment step.
   */
  private void createConsultationOnDuty() {
    CreateConsultationOnDutyRequest request = new CreateConsultationOnDutyRequest(
        mRequestSwitch.isChecked() ? getString(R.string.audio_request) : mBody.getText(),
        (mTargetDoctorId == 0) ? null : mTargetDoctorId,
        mSelectedCommunicationMethodValue,
        promoCode,
        getFiles(),
        getAudioRecords(),
        getExaminationsIds(),
        PSApplication.getInstance().getAppVersion(),
        getCurrentComboId(),
        paymentType.getValue()
    );

    RxHelper.dispose(createConsultationDisposable);
    createConsultationDisposable = repository.createConsultationOnDuty(request)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(disposable -> {
          mSendButton.setEnabled(false);
          showLoading();
        })
        .subscribe(
            response -> {
              hideLoading();

              Intent intent = new Intent(ActivityNewRequest.this, ActivityRequestList.class);
              intent.putExtra("EXTRA_REDIRECTION_AFTER_REQUEST_CREATION", true);
              intent.putExtra("EXTRA_REDIRECTION_AFTER_REQUEST_CREATION_IS_DOCTOR_ON_DUTY", mIsDoctorOnDutyMode);
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
              startActivity(intent);
              reportEventToYandexMetrica();
            },
            t -> {
              hideLoading();
              handleCreateConsultationError(t);
            }
        );
  }

  /**
   * Dispatches one analytics event for the entry point. A request started from neither path
   * reports nothing.
   */
  private void reportEventToYandexMetrica() {
    if (isFromWrite) {
      PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.CONSULTATION_WRITE);
    } else if (isFromDoctorList) {
      PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.CONSULTATION_DOCTOR_LIST);
    }
  }

  /**
   * The contract id is sent only while the deposit method is actually checked.
   */
  @Nullable
  private Long getMidContractId() {
    return (mMidContract != null
        && mPaymentMethodRg.getCheckedRadioButtonId() == R.id.payment_by_deposit_mid)
        ? mMidContract.getContractId()
        : null;
  }

  /**
   * Enables sending again, then shows the "message" field from the HTTP error body. An unreadable
   * body, a body without that field, or any non-HTTP error falls back to the no-internet toast.
   */
  private void handleCreateConsultationError(Throwable t) {
    mSendButton.setEnabled(true);
    if (t instanceof HttpException) {
      try {
        HttpException error = (HttpException) t;
        String errorBody = error.response().errorBody().string();
        final JSONObject jsonObject = new JSONObject(errorBody);
        Log.e(TAG, jsonObject.toString());
        Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
      } catch (IOException | JSONException e) {
        e.printStackTrace();
        Log.e(TAG, t.getMessage());
        Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
      }
    } else {
      Log.e(TAG, t.getMessage());
      Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * A price of exactly 0 skips payment and opens the request list. Any other value, including
   * null, loads the saved cards. With none, a payment is initialized for the request and its URL
   * opens in PaymentWebActivity; with some, PaymentCardListActivity opens. Both screens report
   * back with code 38.
   */
  private void getPaymentUrl(Long requestId, Long price) {
    long requestDate = mTimesAdapter.getSelectedTime().getTime();
    if (price != null && price == 0) {
      Intent intent = new Intent(this, ActivityRequestList.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      intent.putExtra("EXTRA_REQUEST_DATE", requestDate);
      intent.putExtra("EXTRA_REDIRECTION_AFTER_REQUEST_CREATION", true);
      intent.putExtra("EXTRA_REDIRECTION_AFTER_REQUEST_CREATION_IS_DOCTOR_ON_DUTY", mIsDoctorOnDutyMode);
      startActivity(intent);
    } else {
      // The filters split the card list: only an empty list passes the first chain and only a
      // non-empty one the second, so one emitted list opens one payment screen.
      Observable<? extends List<?>> cardsObservable = repository.getPaymentCards()
          .map(PaymentCardsResponse::getCards)
          .share();

      RxHelper.dispose(getPaymentUrlDisposable);
      getPaymentUrlDisposable = cardsObservable
          .filter(List::isEmpty)
          .map(list -> new PaymentInitRequest(requestId))
          .flatMap(request -> repository.initPayment(request))
          .map(response -> response.getUrl())
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
              url -> startActivityForResult(
                  PaymentWebActivity.createIntent(
                      this,
                      url,
                      ConsultationEvent.DOCTOR,
                      requestDate,
                      false
                  ),
                  38
              ),
              t -> handlePaymentError(t)
          );

      RxHelper.dispose(getPaymentCardsDisposable);
      getPaymentCardsDisposable = cardsObservable
          .filter(list -> !list.isEmpty())
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
              cards -> startActivityForResult(
                  PaymentCardListActivity.createIntent(
                      this,
                      requestId,
                      requestDate,
                      ConsultationEvent.DOCTOR,
                      false
                  ),
                  38
              ),
              throwable -> handlePaymentError(throwable)
          );
    }
  }

  /**
   * Reports the error like handleCreateConsultationError, then still leaves for the request list,
   * because the request was already created before payment started.
   */
  private void handlePaymentError(Throwable t) {
    if (t instanceof HttpException) {
      try {
        HttpException error = (HttpException) t;
        String errorBody = error.response().errorBody().string();
        final JSONObject jsonObject = new JSONObject(errorBody);
        Log.e(TAG, jsonObject.toString());
        Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
      } catch (IOException | JSONException e) {
        e.printStackTrace();
        Log.e(TAG, t.getMessage());
        Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
      }
    } else {
      Log.e(TAG, t.getMessage());
      Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
    }
    closeAfterRequestCreation();
  }

  /**
   * The toolbar arrow removes uploaded attachments and records before closing; onBackPressed does
   * the same for system back.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      deleteFiles();
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * On each touch-down outside the body's on-screen bounds, the body loses focus. requestBodyRect
   * stays empty and an empty Rect contains no point, so only touchRect decides.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      Rect requestBodyRect = new Rect();
      Rect touchRect = new Rect();

      mBody.getGlobalVisibleRect(touchRect);
      if (!requestBodyRect.contains((int) ev.getRawX(), (int) ev.getRawY())
          && !touchRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
        mBody.clearFocus();
      }
    }

    return super.dispatchTouchEvent(ev);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    deleteFiles();
  }

  @Override
  protected void doOnProfileChangeFail(String message) {
    PSDialogUtils.doShowErrorFromResult(this, message);
  }

  @Override
  protected void doOnProfileChange() {

  }

  /**
   * Tapping an audio file loads it into the player and pauses recording. Deleting a file updates
   * the count and the send button, because in audio mode the records count as the body.
   */
  @Override
  public PSFileManager.FileEventListener getFileEventListener() {
    return new PSFileManager.FileEventListener() {
      @Override
      public void OnAudioFileClicked(PSFile file) {
        mAudioBar.loadAudio(file.getFile(), file.getName());
        pauseRecording();
      }

      @Override
      public void OnDeleteFile(PSFileManager sender, PSFile file) {
        setCountFiles();
        updateSendBtnStatus();
      }
    };
  }

  /**
   * Refreshes the header count after the base class has added the file.
   */
  @Override
  protected void addFile(File file, Integer fileSize) {
    super.addFile(file, fileSize);
    setCountFiles();
  }

  /**
   * After an attachment finishes uploading, its id is also added to the medical card. A failure
   * only shows the server message. setCountFiles runs both now and when that call completes.
   */
  @Override
  public void onFileManagesAddFileDone(RHSResponseObject rhsResponseObject, PSFile item) {
    ArrayList<String> fileIds = new ArrayList<>();
    fileIds.add(item.getFileId());

    CifromedAPI.getInstance(this).MedicalCard().AddFiles(fileIds, new OnRequestComplete() {
      @Override
      public void OnComplete(RHSResponseObject rhsResponseObject) {
        super.OnComplete(rhsResponseObject);
        setCountFiles();
      }

      @Override
      public void OnSuccess(RHSResponseObject rhsResponseObject) {
        super.OnSuccess(rhsResponseObject);

      }

      @Override
      public void OnFail(RHSResponseObject rhsResponseObject, String serviceMessage) {
        super.OnFail(rhsResponseObject, serviceMessage);

        PSDialogUtils.doShowErrorFromResult(ActivityNewRequest.this, serviceMessage);
      }

      @Override
      public void OnStart(RHSResponseObject rhsResponseObject, AsyncTaskBase asyncTaskBase) {

      }
    });
    setCountFiles();
  }

  @Override
  public void showFiles() {
    mExpandableFiles.setExpanded(true);
  }

  /**
   * getCount(true) drives the subtitle. The header view is removed only when the manager holds no
   * files at all. It is attached once, when the manager has no parent yet and the count is
   * positive.
   */
  @Override
  public void setCountFiles() {
    int count = mFileManager.getCount(true);
    if (count == 0) {
      mExpandableFiles.setSubtitle(getString(R.string.emk_files_no_files));
      if (mFileManager.getFiles().size() == 0) {
        mExpandableFiles.removeExpandableView();
      }
    } else {
      if (mFileManager.getParent() == null) {
        mExpandableFiles.setExpandableView(mFileManager);
      }
      mExpandableFiles.setSubtitle(
          getResources().getQuantityString(R.plurals.emk_files_count, count, count));
    }
  }

  /**
   * Prefills the body, doctor and specialization from the examination request, then separately
   * loads the examination itself to attach it.
   */
  private void loadExaminationRequestInfo(Context context, final long examinationId) {
    final CifromedAPI cifromedAPI = CifromedAPI.getInstance(context);

    cifromedAPI.Examination().GetExaminationRequestInfo(
        new OnRequestEntityComplete<ExaminationRequestInfo>() {
          @Override
          public void OnSuccess(RHSResponseObject rhsResponseObject,
                                ExaminationRequestInfo examinationRequest) {
            super.OnSuccess(rhsResponseObject, examinationRequest);

            if (examinationRequest != null) {
              mBody.setText(PSStringUtils.trimN(examinationRequest.RequestBody));
              Long docSpec = examinationRequest.DoctorSpecialization;

              // A doctor specialization id wins: it becomes the target id, and its specialization
              // is fetched for the label. Otherwise a plain specialization id is resolved through
              // the dictionary. With neither, both ids are reset to 0.
              if (docSpec != null && docSpec > 0) {
                String short_fio =
                    PSStringUtils.getShortFio(
                        examinationRequest.DoctorFio.FirstName,
                        examinationRequest.DoctorFio.MiddleName,
                        examinationRequest.DoctorFio.LastName);

                mSliDoctor.setContent(PSStringUtils.setInitCap(short_fio));
                mTargetDoctorId = docSpec;

                cifromedAPI.UserProfile()
                    .GetDoctorSpecialization(docSpec,
                        new OnRequestEntityComplete<DoctorSpecializationsModel>() {
                          @Override
                          public void OnSuccess(RHSResponseObject rhsResponseObject,
                              DoctorSpecializationsModel doctorSpecialization) {
                            super.OnSuccess(rhsResponseObject, doctorSpecialization);

                            if (doctorSpecialization != null) {
                              mTargetDoctorSpec = doctorSpecialization.SpecializationId;
                              mTargetDoctorSpecName = doctorSpecialization.Name;

                              mSliSpec.setContent(mTargetDoctorSpecName);
                            }
                          }

                          @Override
                          public void OnFail(RHSResponseObject rhsResponseObject,
                                             String serviceMessage) {
                            super.OnFail(rhsResponseObject, serviceMessage);

                            PSDialogUtils.doShowErrorFromResult(context, serviceMessage);
                          }
                        });
              } else if ((examinationRequest.Specialization != null)
                  && (examinationRequest.Specialization > 0)) {
                mTargetDoctorId = 0;

                // The dictionary request sends the cached last-modified value. On any response
                // other than 304, the new table and header are stored first, and then the
                // specialization is looked up by id from the table.
                final String table_key = PSCacheHelper.getDictionaryExistSpecializationKeyForPatient();
                final String table_name = DBClass.getDictionaryTableNameByKey(table_key);
                final String cache_time =
                    DBClass.getDictionaryTableLastModifiedByKey(ActivityNewRequest.this, table_key);

                cifromedAPI.Dictionary()
                    .ExistSpecializations(cache_time,
                        new OnRequestCollectionComplete<DictionaryModel>() {
                          @Override
                          public void OnSuccess(RHSResponseObject rhsResponseObject, ArrayList<DictionaryModel> data) {
                            super.OnSuccess(rhsResponseObject, data);

                            // 304: cached dictionary is still valid
                            if (rhsResponseObject.code == 304) {
                              PSTableDictionary item = PSCacheHelper.getDictionaryTableItemByID(context,
                                  DBClass.getDictionaryTableNameByKey(
                                      "specializations"),
                                  examinationRequest.Specialization);

                              mTargetDoctorSpec = item.fk_id;
                              mTargetDoctorSpecName = item.fc_title;

                              mSliSpec.setContent(mTargetDoctorSpecName);
                            } else {
                              final String last_modified =
                                  rhsResponseObject.urlConnection
                                      .getHeaderField("last-modified");

                              DBClass.setDictionaryTableLastModifiedByKey(
                                  ActivityNewRequest.this, table_key, last_modified);
                              PSCacheHelper.putDictionaryTable(ActivityNewRequest.this,
                                  table_name, data);

                              PSTableDictionary item = PSCacheHelper.getDictionaryTableItemByID(context,
                                  DBClass.getDictionaryTableNameByKey(
                                      "specializations"),
                                  examinationRequest.Specialization);

                              mTargetDoctorSpec = item.fk_id;
                              mTargetDoctorSpecName = item.fc_title;

                              mSliSpec.setContent(mTargetDoctorSpecName);
                            }
                          }

                          @Override
                          public void OnFail(RHSResponseObject rhsResponseObject, String serviceMessage) {
                            super.OnFail(rhsResponseObject, serviceMessage);
                          }
                        });
              } else {
                mTargetDoctorSpec = 0;
                mTargetDoctorId = 0;
              }
            }
          }

          @Override
          public void OnFail(RHSResponseObject rhsResponseObject, String serviceMessage) {
            super.OnFail(rhsResponseObject, serviceMessage);

            PSDialogUtils.doShowErrorFromResult(context, serviceMessage);
          }
        });
    // Called right after the request-info call is started, without waiting for its callback.
    getExaminationById(this, examinationId);
  }

  /**
   * Non-positive ids, such as the -1 default of a missing extra, are ignored. On success the
   * single examination, copied into a MedicalResearchInfo, replaces the attached list.
   */
  private void getExaminationById(Context context, final long examinationId) {
    CifromedAPI cifromedAPI = CifromedAPI.getInstance(context);

    if (examinationId > 0) {
      cifromedAPI.Examination().GetExamination(examinationId,
          new OnRequestEntityComplete<MedicalResearch>() {
            @Override
            public void OnSuccess(RHSResponseObject rhsResponseObject,
                                  MedicalResearch medicalResearch) {
              super.OnSuccess(rhsResponseObject, medicalResearch);

              if (medicalResearch != null) {
                MedicalResearchInfo medicalResearchInfo = new MedicalResearchInfo();

                medicalResearchInfo.Id = medicalResearch.Id;
                medicalResearchInfo.Name = medicalResearch.Name;
                medicalResearchInfo.Size = medicalResearch.Size;
                medicalResearchInfo.Duration = medicalResearch.Duration;
                medicalResearchInfo.CreateDate = medicalResearch.CreateDate;

                mExaminationsList = new ArrayList<>();
                mExaminationsList.add(medicalResearchInfo);
                loadExaminations(mExaminationsList);
                setCountExaminations();
              }
            }

            @Override
            public void OnFail(RHSResponseObject rhsResponseObject, String serviceMessage) {
              super.OnFail(rhsResponseObject, serviceMessage);

              PSDialogUtils.doShowErrorFromResult(context, serviceMessage);
            }
          });
    }
  }

  /**
   * Switches the record controls between idle (mic icon, hint text, circle back to rest) and
   * recording (pause icon, stop and submit buttons visible, timer starting at 0).
   */
  private void setAudioBarActive(boolean isActive) {
    mAudioRecordButton.setBackgroundResource(R.drawable.shape_record_audio_background);
    mAudioRecordButton.setImageResource(isActive ? R.drawable.ic_pause_btn : R.drawable.ic_mic_btn);
    mDismissRecordingButton.setVisibility(isActive ? View.VISIBLE : View.GONE);
    mSubmitRecordingButton.setVisibility(isActive ? View.VISIBLE : View.GONE);

    if (!isActive) {
      mAudioRecordHint.setText(R.string.audio_record_hint);
      animateCircle(0, 100);
    } else {
      updateRecordDurationText(0);
    }
  }

  /**
   * Confirms a mode switch that would discard content. With textToAudio true, OK clears the body;
   * with false, it stops recording, removes the records and stops playback. OK then sets the
   * switch and layout to the target mode, and cancel changes nothing.
   */
  private PSPickerDialog getDialog(final boolean textToAudio) {
    int textRes = textToAudio
        ? R.string.activity_new_request_change_type_text_warning
        : R.string.activity_new_request_change_type_audio_warning;

    return new PSPickerDialog.Builder(this)
        .withText(textRes)
        .withOkButton(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (textToAudio) {
                  clearRequestText();
                } else {
                  stopRecording();
                  clearAudioRecords();
                  mAudioBar.stop();
                }
                mRequestSwitch.setChecked(textToAudio);
                toggleRequestContainer(textToAudio);
              }
            }
        )
        .withCancelButton(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
              }
            }
        )
        .build();
  }

  private void clearRequestText() {
    mBody.clear();
  }

  private String getRequestText() {
    return mBody.getText();
  }

  /**
   * true shows the audio container and the active microphone icon and hides the text input; false
   * restores text mode.
   */
  private void toggleRequestContainer(boolean showTextContainer) {
    mRequestSwitchTextIv.setImageResource(showTextContainer ? R.drawable.ic_text_treat :
        R.drawable.ic_text_treat_active);
    mRequestSwitchAudioIv.setImageResource(showTextContainer ? R.drawable.ic_microphone_treat_active
        : R.drawable.ic_microphone_treat);
    mRequestAudioContainer.setVisibility(showTextContainer ? View.VISIBLE : View.GONE);
    mBody.setTextInputVisible(!showTextContainer);
  }

  private void clearAudioRecords() {
    mRecordsFileManager.removeAllFiles();
  }

  private ArrayList<String> getAudioRecords() {
    return mRecordsFileManager.getFileIds();
  }

  /**
   * Sends the ids as decimal strings, one per attached examination.
   */
  private ArrayList<String> getExaminationsIds() {
    ArrayList<String> IDs = new ArrayList<>();
    for (MedicalResearchInfo examinationInfo : mExaminationsList) {
      IDs.add(Long.toString(examinationInfo.Id));
    }

    return IDs;
  }

  private ArrayList<String> getFiles() {
    return mFileManager.getFileIds();
  }

  /**
   * Resets the controls to idle before stopping. The recorder returns the file and its duration
   * text.
   */
  private Pair<File, String> stopRecording() {
    setAudioBarActive(false);
    return mAudioRecorder.stop();
  }

  private void updateRecordDurationText(final int duration) {
    String durationHint = getDurationText(duration);
    mAudioRecordHint.setText(durationHint);
  }

  /**
   * duration is in milliseconds. For example, 125400 gives 125 s, which becomes 2 minutes and 5
   * seconds in the audio_timer string.
   */
  private String getDurationText(int duration) {
    int sec = duration / 1000;
    int minutes = sec / 60;
    sec = sec % 60;

    return getString(R.string.audio_timer, minutes, sec);
  }

  /**
   * A tap pauses an active recording. Otherwise, with the microphone permission, it stops
   * playback, starts recording and disables the three record buttons for 750 ms. Without the
   * permission it only requests it, with code 1284.
   */
  private View.OnClickListener getAudioClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        hideErrorAudio();
        if (mAudioRecorder.isRecording()) {
          pauseRecording();
        } else {
          if (doesHasPermission(Manifest.permission.RECORD_AUDIO)) {
            mAudioBar.stop();
            startRecording();

            mAudioRecordButton.setEnabled(false);
            mSubmitRecordingButton.setEnabled(false);
            mDismissRecordingButton.setEnabled(false);
            view.postDelayed(new Runnable() {
              @Override
              public void run() {
                mAudioRecordButton.setEnabled(true);
                mSubmitRecordingButton.setEnabled(true);
                mDismissRecordingButton.setEnabled(true);
              }
            }, 750);
          } else {
            doCheckPermission(Manifest.permission.RECORD_AUDIO, 1284);
          }
        }
      }
    };
  }

  private void startRecording() {
    mAudioRecorder.start(ActivityNewRequest.this);
    setAudioBarActive(true);
  }

  /**
   * Acts only while recording. The hint shows the frozen duration followed by the paused suffix,
   * and the circle returns to rest.
   */
  private void pauseRecording() {
    if (mAudioRecorder.isRecording()) {
      mAudioRecorder.pause();
      mAudioRecordButton.setImageResource(R.drawable.ic_mic_btn);
      updateRecordDurationText(mAudioRecorder.getDuration());
      String text = mAudioRecordHint.getText().toString()
          .concat(getString(R.string.recoding_paused_suffix));
      mAudioRecordHint.setText(text);
      animateCircle(0, 100);
    }
  }

  /**
   * scale = 0.75 + 0.25 * modifier, so modifier 0 gives 0.75 (rest), 0.5 gives 0.875 and 1 gives
   * 1.0. Both axes animate to it over the same duration with one interpolator.
   */
  private void animateCircle(float modifier, int duration) {
    AccelerateDecelerateInterpolator interpolator =
        new AccelerateDecelerateInterpolator();
    float scaleBy = INITIAL_CIRCLE_SCALE + 0.25F * modifier;

    ObjectAnimator xScaleAnimation =
        ObjectAnimator
            .ofFloat(mRecordBackgroundCircle, "scaleX", scaleBy)
            .setDuration(duration);
    xScaleAnimation.setInterpolator(interpolator);
    xScaleAnimation.start();

    ObjectAnimator yScaleAnimation =
        ObjectAnimator
            .ofFloat(mRecordBackgroundCircle, "scaleY", scaleBy)
            .setDuration(duration);
    yScaleAnimation.setInterpolator(interpolator);
    yScaleAnimation.start();
  }

  /**
   * Counts the wrapped examinations. At zero the list view is detached; otherwise it is attached
   * once and the plural subtitle shows the count.
   */
  private void setCountExaminations() {
    int count = mExaminationItems.size();

    if (count == 0) {
      mEhExaminations.removeExpandableView();
      mEhExaminations.setSubtitle(R.string.emk_examinations_no_examinations);
    } else {
      if (mExaminationsRoot.getParent() == null) {
        mEhExaminations.setExpandableView(mExaminationsRoot);
      }
      mEhExaminations
          .setSubtitle(getResources()
              .getQuantityString(R.plurals.emk_researches_count, count, count));
    }
  }

  /**
   * Removes every audio record and attachment through their managers.
   */
  private void deleteFiles() {
    mRecordsFileManager.removeAllFiles();
    mFileManager.removeAllFiles();
  }

  /**
   * An audio error also tints the body header, since the request field is the required part in
   * both modes.
   */
  private void showErrorAudio() {
    mAudioRecordHint.setTextColor(ContextCompat.getColor(ActivityNewRequest.this, R.color.errorRed));
    mBody.setHeaderTextColor(ContextCompat.getColor(this, R.color.errorRed));
  }

  private void hideErrorAudio() {
    mAudioRecordHint.setTextColor(ContextCompat.getColor(ActivityNewRequest.this, R.color.colorAudioHint));
    mBody.setHeaderTextColor(ContextCompat.getColor(this, R.color.bottomSheetItemTextColor));
  }

  /**
   * Sending is enabled in two cases. The first is a complete scheduled request: doctor, body,
   * method, date and time, plus either no deposit contract, a checked payment method, or a zero
   * price. The second is doctor-on-duty mode with a body and a method. Example: a contract exists,
   * nothing is checked, and the price is 300, so the button is disabled; with a price of 0 it is
   * enabled.
   */
  private void updateSendBtnStatus() {
    if (mRequestSwitch.isChecked()) {
      mIsBodyEntered = mRecordsFileManager.getFiles().size() > 0;
    } else {
      mIsBodyEntered = mBody.getText().length() > 0;
    }

    Long price = getCurrentPrice();

    if (mIsDoctorSelected && mIsBodyEntered && mIsCommunicationMethodSelected && mIsTimeSelected
        && mIsDateSelected && (mMidContract == null
        || (mPaymentMethodRg.getCheckedRadioButtonId() != RadioGroup.NO_ID)
        || (price != null && price == 0))
        || (mIsDoctorOnDutyMode && mIsBodyEntered && mIsCommunicationMethodSelected)) {
      mSendButton.setEnabled(true);
    } else {
      mSendButton.setEnabled(false);
    }
  }

  /**
   * CustomTabStartActivity callback. It only sets the flag that onResume checks.
   */
  @Override
  public void isOpenedInBrowser() {
    mCustomTabOpenedInBrowser = true;
  }

  /**
   * Fetches prices for mTargetDoctorId. The combo or plain type comes from
   * getPaymentTypeComboOrWithoutOptions. After rendering, the contract block is set again from the
   * response, overriding the visibility renderPriceState applied. The contract popup opens only
   * while no person info is stored yet, and a response without the popup flag drops the offer
   * state.
   */
  private void requestPrice() {
    RxHelper.dispose(requestPriceDisposable);
    requestPriceDisposable = repository.requestPrice(mTargetDoctorId)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(disposable -> {
          mSendButton.setEnabled(false);
          showLoading();
        })
        .subscribe(
            response -> {
              hideLoading();

              allowedPaymentTypes = response.getAllowedPaymentTypes();
              priceHistoryItems = response.getPriceHistory();

              comboInfo = response.getComboInfo();
              PaymentType paymentType = getPaymentTypeComboOrWithoutOptions(comboInfo);
              boolean isFirstCombo = isPaymentTypeAllowed(PaymentType.COMBO)
                  && comboInfo != null && comboInfo.isFirst();

              renderPriceState(new PaymentPriceState(
                  paymentType,
                  getPrice(priceHistoryItems, paymentType),
                  getPriceHistory(priceHistoryItems, paymentType),
                  isPaymentTypeAllowed(PaymentType.DEPOSIT),
                  true,
                  null,
                  isFirstCombo,
                  false
              ));

              if (response.getMidContract() != null) {
                mMidContract = response.getMidContract();
                mPaymentMethodBlock.setVisibility(View.VISIBLE);
                viewPaymentMethodBlockDivider.setVisibility(View.VISIBLE);
              } else {
                mPaymentMethodBlock.setVisibility(View.GONE);
                viewPaymentMethodBlockDivider.setVisibility(View.GONE);
                mPaymentMethodRg.clearCheck();
                mMidContract = null;
              }

              if (response.getShowCreateContractPopup()) {
                if (mMidOfertaContractPersonInfo == null) {
                  mMidOfertaContractPersonInfo = response.getPersonInfo();
                  mMidOfertaContractDocumentSize = response.getContractDocumentSize();
                  mMidOfertaContractDocumentUrl = response.getContractDocumentUrl();
                  mMidOfertaContractDocumentFileName = response.getContractDocumentFileName();
                  MidOfertaDialog.getInstance(response.getPersonInfo(),
                                  mMidOfertaContractDocumentSize,
                                  mMidOfertaContractDocumentUrl,
                                  info -> mViewModel.createContract(mMidOfertaContractPersonInfo,
                                                  mTargetDoctorId,
                                                  mMidOfertaContractDocumentFileName)
                                                  .observe(ActivityNewRequest.this, response1 -> {
                                                    mMidOfertaAccepted = true;
                                                  }))
                          .show(getSupportFragmentManager(), MidOfertaDialog.TAG);
                }
              } else {
                mMidOfertaContractPersonInfo = null;
                mMidOfertaAccepted = false;
                mMidOfertaContractDocumentSize = null;
                mMidOfertaContractDocumentUrl = null;
              }

              updateSendBtnStatus();
            },
            throwable -> {
              hideLoading();
              ErrorHelper.handleError(this, throwable, TAG);
            }
        );
  }

  /**
   * Blank codes are ignored. Sharing requestPriceDisposable means a promo request disposes a
   * pending price request and vice versa. Success replaces all price data and keeps the code for
   * sending. A server message is rendered under the input in ERROR state, with the previous
   * prices. A failure without a server message shows the no-internet toast and sets the input back
   * to ACTIVE.
   */
  private void onApplyPromoCodeClick(String promoCode) {
    if (promoCode == null || promoCode.trim().isEmpty()) {
      return;
    }

    RxHelper.dispose(requestPriceDisposable);
    requestPriceDisposable = repository.promoCode(mTargetDoctorId, promoCode)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(disposable -> {
          editTextPromoCodeInput.clearFocus();
          PSCommonUtils.hideSoftKeyboard(editTextPromoCodeInput);

          updatePromoCodeInputState(PromoCodeInputState.INACTIVE);
          mSendButton.setEnabled(false);
        })
        .subscribe(
            response -> {
              this.promoCode = promoCode;

              allowedPaymentTypes = response.getAllowedPaymentTypes();
              priceHistoryItems = response.getPriceHistory();

              comboInfo = response.getComboInfo();
              PaymentType paymentType = getPaymentTypeComboOrWithoutOptions(comboInfo);
              boolean isFirstCombo = isPaymentTypeAllowed(PaymentType.COMBO)
                  && comboInfo != null && comboInfo.isFirst();

              renderPriceState(new PaymentPriceState(
                  paymentType,
                  getPrice(priceHistoryItems, paymentType),
                  getPriceHistory(priceHistoryItems, paymentType),
                  isPaymentTypeAllowed(PaymentType.DEPOSIT),
                  true,
                  null,
                  isFirstCombo,
                  cardViewComboSubscription.isSelected()
              ));

              updatePromoCodeInputState(PromoCodeInputState.INACTIVE);

              updateSendBtnStatus();
            },
            throwable -> {
              String serverMessage = ErrorHelper.getErrorMessage(throwable);

              if (serverMessage == null) {
                Log.e(TAG, throwable.toString());
                Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
                updatePromoCodeInputState(PromoCodeInputState.ACTIVE);
              } else {
                PaymentType paymentType = getPaymentTypeComboOrWithoutOptions(comboInfo);
                boolean isFirstCombo = isPaymentTypeAllowed(PaymentType.COMBO)
                    && comboInfo != null && comboInfo.isFirst();

                renderPriceState(new PaymentPriceState(
                    paymentType,
                    getPrice(priceHistoryItems, paymentType),
                    getPriceHistory(priceHistoryItems, paymentType),
                    isPaymentTypeAllowed(PaymentType.DEPOSIT),
                    true,
                    serverMessage,
                    isFirstCombo,
                    cardViewComboSubscription.isSelected()
                ));
                updatePromoCodeInputState(PromoCodeInputState.ERROR);
              }

              updateSendBtnStatus();
            }
        );
  }

  /**
   * Each state supplies an underline tint and an apply-button background. INACTIVE disables the
   * apply text, ACTIVE enables it, and ERROR keeps it enabled and shows the error text.
   */
  private void updatePromoCodeInputState(PromoCodeInputState state) {
    ColorStateList colorStateList =
            ColorStateList.valueOf(ContextCompat.getColor(this, state.getLineColorRes()));
    ViewCompat.setBackgroundTintList(editTextPromoCodeInput, colorStateList);
    textViewPromoCodeInput.setBackgroundResource(state.getBackgroundRes());

    switch (state) {
      case INACTIVE:
        textViewPromoCodeInput.setEnabled(false);
        textViewPromoCodeInputError.setVisibility(View.GONE);
        textViewPromoCodeInput.setTextColor(ContextCompat.getColor(this, R.color.promocodeInputInactiveColor));
        break;
      case ACTIVE:
        textViewPromoCodeInput.setEnabled(true);
        textViewPromoCodeInput.setTextColor(ContextCompat.getColor(this, R.color.promocodeInputActiveColor));
        textViewPromoCodeInputError.setVisibility(View.GONE);
        break;
      case ERROR:
        textViewPromoCodeInput.setEnabled(true);
        textViewPromoCodeInput.setTextColor(ContextCompat.getColor(this, R.color.promocodeInputInactiveColor));
        textViewPromoCodeInputError.setVisibility(View.VISIBLE);
        break;
    }
  }

  /**
   * Card payment re-derives combo or plain pricing, passing true for the promo flag. Deposit
   * pricing uses the DEPOSIT history with false for the promo and combo flags. Sending is
   * re-evaluated because a checked method meets the contract condition.
   */
  private void onPaymentMethodChanged(int checkedId) {
    if (checkedId == R.id.payment_by_credit_card) {
      PaymentType paymentType = getPaymentTypeComboOrWithoutOptions(comboInfo);
      boolean isFirstCombo = isPaymentTypeAllowed(PaymentType.COMBO)
          && comboInfo != null && comboInfo.isFirst();

      renderPriceState(new PaymentPriceState(
          paymentType,
          getPrice(priceHistoryItems, paymentType),
          getPriceHistory(priceHistoryItems, paymentType),
          isPaymentTypeAllowed(PaymentType.DEPOSIT),
          true,
          null,
          isFirstCombo,
          false
      ));
    } else if (checkedId == R.id.payment_by_deposit_mid) {
      renderPriceState(new PaymentPriceState(
          PaymentType.DEPOSIT,
          getPrice(priceHistoryItems, PaymentType.DEPOSIT),
          getPriceHistory(priceHistoryItems, PaymentType.DEPOSIT),
          isPaymentTypeAllowed(PaymentType.DEPOSIT),
          false,
          null,
          false,
          false
      ));
    }

    updateSendBtnStatus();
  }

  /**
   * Renders the opposite of the card's current selection: selecting switches the prices to COMBO
   * and deselecting switches them to WITHOUT_OPTIONS.
   */
  private void onComboSubscriptionClick() {
    boolean isSelected = !cardViewComboSubscription.isSelected();

    PaymentType paymentType = isSelected
        ? PaymentType.COMBO
        : PaymentType.WITHOUT_OPTIONS;

    renderPriceState(new PaymentPriceState(
        paymentType,
        getPrice(priceHistoryItems, paymentType),
        getPriceHistory(priceHistoryItems, paymentType),
        isPaymentTypeAllowed(PaymentType.DEPOSIT),
        true,
        null,
        true,
        isSelected
    ));
  }

  /**
   * Null or empty allowed types mean that no type is allowed.
   */
  private boolean isPaymentTypeAllowed(PaymentType paymentType) {
    if (allowedPaymentTypes == null || allowedPaymentTypes.isEmpty()) {
      return false;
    }

    for (PaymentType allowedPaymentType : allowedPaymentTypes) {
      if (allowedPaymentType == paymentType) {
        return true;
      }
    }

    return false;
  }

  /**
   * Uses the last history entry of the group for the current paymentType; if several groups share
   * that type, the last one wins. Example: history 1000, 800, 600 gives 600. Returns null when
   * there is no data or no entry.
   */
  @Nullable
  private Long getCurrentPrice() {
    if (priceHistoryItems == null || priceHistoryItems.isEmpty()) {
      return null;
    }

    List<HistoryItem> history = null;
    for (PriceHistoryItem item : priceHistoryItems) {
      if (item.getPaymentType() == paymentType) {
        history = item.getHistory();
      }
    }

    if (history == null || history.isEmpty()) {
      return null;
    }

    return history.get(history.size() - 1).getPrice();
  }

  /**
   * && binds tighter than ||, so null info, or info with isFirst true while the card is
   * unselected, gives null.
   */
  @Nullable
  private String getCurrentComboId() {
    if (paymentType != PaymentType.COMBO) {
      return null;
    }

    if (comboInfo == null || comboInfo.isFirst() && !cardViewComboSubscription.isSelected()) {
      return null;
    }

    return comboInfo.getId();
  }

  /**
   * Shows the first history entry as the headline price, struck through when later entries exist.
   * Example: 1000, 800, 600 gives 1000 with strikethrough, while a single 500 is shown plain. A
   * group of the type with an empty history is skipped.
   */
  @NonNull
  private Spannable getPrice(@Nullable List<PriceHistoryItem> priceHistoryItems,
                             PaymentType paymentType) {
    if (priceHistoryItems == null || priceHistoryItems.isEmpty()) {
      return new SpannableString("");
    }

    for (PriceHistoryItem priceHistoryItem : priceHistoryItems) {
      if (priceHistoryItem.getPaymentType() == paymentType) {
        List<HistoryItem> history = priceHistoryItem.getHistory();
        if (history == null || history.isEmpty()) {
          continue;
        }

        String priceText = PSStringUtils.buildPriceWithSpace(history.get(0).getPrice());
        if (history.size() > 1) {
          StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
          Spannable spannable = new SpannableStringBuilder(priceText);
          spannable.setSpan(strikethroughSpan, 0, priceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          return spannable;
        } else {
          return new SpannableStringBuilder(priceText);
        }
      }
    }

    return new SpannableString("");
  }

  /**
   * Lists the entries after the first as title and value rows, striking through all but the last.
   * Example: 1000, 800, 600 gives the rows 800 (struck) and 600 (plain); the last row matches
   * getCurrentPrice.
   */
  @NonNull
  private List<PriceTitleValue> getPriceHistory(@Nullable List<PriceHistoryItem> priceHistoryItems,
                                                PaymentType paymentType) {
    if (priceHistoryItems == null || priceHistoryItems.isEmpty()) {
      return Collections.emptyList();
    }

    for (PriceHistoryItem priceHistoryItem : priceHistoryItems) {
      if (priceHistoryItem.getPaymentType() == paymentType) {
        List<HistoryItem> history = priceHistoryItem.getHistory();
        List<PriceTitleValue> priceTitleValues = new ArrayList<>();

        for (int i = 1; i < history.size(); i++) {
          HistoryItem historyItem = history.get(i);

          String priceText = PSStringUtils.buildPriceWithSpace(historyItem.getPrice());
          Spannable spannablePrice = new SpannableStringBuilder(priceText);
          if (i < history.size() - 1) {
            StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
            spannablePrice.setSpan(strikethroughSpan, 0, priceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          }

          priceTitleValues.add(new PriceTitleValue(
              historyItem.getText(),
              spannablePrice
          ));
        }

        return priceTitleValues;
      }
    }

    return Collections.emptyList();
  }

  /**
   * Combo applies only when it is allowed and combo info exists. When isFirst is false it is
   * always COMBO; when isFirst is true, it is COMBO only while the card is selected.
   */
  @NonNull
  private PaymentType getPaymentTypeComboOrWithoutOptions(@Nullable PaymentComboInfo comboInfo) {
    if (!isPaymentTypeAllowed(PaymentType.COMBO) || comboInfo == null) {
      return PaymentType.WITHOUT_OPTIONS;
    }

    if (!comboInfo.isFirst()) {
      return PaymentType.COMBO;
    }

    return cardViewComboSubscription.isSelected()
        ? PaymentType.COMBO
        : PaymentType.WITHOUT_OPTIONS;
  }

  /**
   * Applies a PaymentPriceState in one place. It stores the payment type, replaces the price text
   * and history rows, and sets the visibility of the payment method block, the promo input (hidden
   * in doctor-on-duty mode), its error text and the combo card. The card's selected state is also
   * copied to its child views.
   */
  private void renderPriceState(@NonNull PaymentPriceState state) {
    paymentType = state.getPaymentType();

    textViewFullPrice.setText(state.getPrice());

    viewGroupPriceHistoryContainer.removeAllViews();
    for (PriceTitleValue item : state.getPriceHistory()) {
      View historyItemView = getLayoutInflater().inflate(
          R.layout.item_create_request_price,
          viewGroupPriceHistoryContainer,
          false
      );

      ((TextView) historyItemView.findViewById(R.id.textViewTitle)).setText(item.getTitle());
      ((TextView) historyItemView.findViewById(R.id.textViewValue)).setText(item.getValue());

      viewGroupPriceHistoryContainer.addView(historyItemView);
    }

    int paymentMethodVisibility = state.isPaymentMethodVisible() ? View.VISIBLE : View.GONE;
    mPaymentMethodBlock.setVisibility(paymentMethodVisibility);
    viewPaymentMethodBlockDivider.setVisibility(paymentMethodVisibility);

    int promoCodeInputVisibility = !mIsDoctorOnDutyMode && state.isPromoCodeInputVisible()
        ? View.VISIBLE
        : View.GONE;
    viewPromoCodeInput.setVisibility(promoCodeInputVisibility);

    int promoCodeInputErrorVisibility = state.isPromoCodeInputVisible()
        && state.getPromoCodeInputErrorMessage() != null
        ? View.VISIBLE
        : View.GONE;
    textViewPromoCodeInputError.setVisibility(promoCodeInputErrorVisibility);
    textViewPromoCodeInputError.setText(state.getPromoCodeInputErrorMessage());

    int comboSubscriptionVisibility = state.isComboSubscriptionVisible()
        ? View.VISIBLE
        : View.GONE;
    cardViewComboSubscription.setVisibility(comboSubscriptionVisibility);

    boolean isComboSubscriptionSelected = state.isComboSubscriptionVisible()
        && state.isComboSubscriptionSelected();

    cardViewComboSubscription.setSelected(isComboSubscriptionSelected);
    imageViewComboSubscriptionCardDivider.setSelected(isComboSubscriptionSelected);
    imageViewComboSubscriptionLogo.setSelected(isComboSubscriptionSelected);
    imageViewComboSubscriptionIndicator.setSelected(isComboSubscriptionSelected);
    textViewComboSubscriptionTitle.setSelected(isComboSubscriptionSelected);
  }

  /**
   * Swaps the content for the progress bar. The result handlers call hideLoading to reverse it.
   */
  private void showLoading() {
    progressBar.setVisibility(View.VISIBLE);
    viewContent.setVisibility(View.GONE);
  }

  private void hideLoading() {
    progressBar.setVisibility(View.GONE);
    viewContent.setVisibility(View.VISIBLE);
  }

}
