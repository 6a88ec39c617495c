/*
 * Shows one consultation request and lets the patient act on it: an info card with doctor and
 * status, the problem text or its audio recordings, attached files, call records, examinations,
 * the closing protocol, a status timeline, and payment, promo code, cancel and rating cards. The
 * report comes from newInstance or the fragment arguments. onCreateView binds the views and
 * renders the view model's state stream, and onViewCreated builds the file managers and fills the
 * sections from mReport. Data the fragment cannot load itself is asked from the host through
 * FragmentRequestValuesListener, and the host pushes results back through the public init, update
 * and load methods. Local broadcasts add and remove attachments while the view exists.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import ru.zalmevia.mobile.patient.ActivityAnswer;
import ru.zalmevia.mobile.patient.PSApplication;
import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSControllers.FileController;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnRequestFileCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PSPubnubMessage;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationReport;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationTimeline;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearchInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.File.FileInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DoctorProfileForPatientResponse;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.createconsultationduty.Duty;
import ru.zalmevia.mobile.patient.createrequest.model.PriceTitleValue;
import ru.zalmevia.mobile.patient.data.model.ConsultationStatus;
import ru.zalmevia.mobile.patient.payment.PaymentCardListActivity;
import ru.zalmevia.mobile.patient.payment.PaymentWebActivity;
import ru.zalmevia.mobile.patient.requestinformation.CancelConsultationDialog;
import ru.zalmevia.mobile.patient.requestinformation.NavigationToPaymentCards;
import ru.zalmevia.mobile.patient.requestinformation.NavigationToPaymentWeb;
import ru.zalmevia.mobile.patient.requestinformation.PaymentPromoCode;
import ru.zalmevia.mobile.patient.requestinformation.PaymentPromoCodeState;
import ru.zalmevia.mobile.patient.requestinformation.RateAppDialog;
import ru.zalmevia.mobile.patient.requestinformation.RequestInformationLegacyViewModel;
import ru.zalmevia.mobile.patient.requestinformation.RequestInformationLegacyViewState;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSAudioBar;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSExpandableHeader;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSFileLoaderResearchItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSInfoCard;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSPickerDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSSmsView;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTimelineItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.adapters.RecyclerViewAdapterExaminationList;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.CustomTabManager;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.SelectableModelWrapper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.PSTableDictionary;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFile;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFileManager;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.interfaces.RHSApiProvider;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.request.PSProtocolItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSRunDalayHelper;
import ru.zalmevia.mobile.patient.ui.common.AppViewModelFactory;
import ru.zalmevia.mobile.patient.ui.common.ConsultationEvent;
import ru.zalmevia.mobile.patient.ui.common.SimpleTextWatcher;
import ru.zalmevia.mobile.patient.ui.consultationrating.ConsultationRatingBottomSheetDialog;

/**
 * Most methods read mReport and the views bound in onCreateView, so they assume the view exists.
 * Many public entry points check isFragmentAttachedCorrectly first, and file methods also need the
 * managers that initFiles creates.
 */
public class FragmentRequestRedesign extends FragmentBase {
    private static final String TAG = "FragmentRequestRedesign";
    private static final String EXTRA_REQUEST_ID = "EXTRA_REQUEST_ID";
    private static final String EXTRA_REPORT = "EXTRA_REPORT";
    private static final String EXTRA_FROM_PUSH_NOTIFICATION = "EXTRA_FROM_PUSH_NOTIFICATION";
    private static final String EXTRA_CLOSED_REQUEST = "EXTRA_CLOSED_REQUEST";
    /**
     * With more than two audio recordings, only two are listed while the request block is
     * collapsed. For example, five recordings show two until the arrow is tapped.
     */
    private final static int AUDIO_FILES_COLLAPSED_COUNT = 2;
    private static final int STARS_FOR_RATE = 3;

    private View mExaminationsRoot;
    /**
     * The report being shown. It is set by newInstance, restored from the arguments in onCreate,
     * and replaced by loadReport. onCreateView dereferences it through setRequestPayStatus, so it
     * must be non-null by then.
     */
    protected ConsultationReport mReport;
    /**
     * Shared by all three file managers. It may still be null when onCreateView hands it to the
     * audio manager, and setTagsDictionary later passes the new array to each manager that exists.
     */
    private PSTableDictionary[] mTagsDictionary;
    /**
     * Read only to pass on to viewModel.onCreate.
     */
    private boolean fromPushNotification;
    private View mAnswerRoot;

    private PSInfoCard mPsic;
    private LinearLayout mLlTimelIneItems;

    private TextView mTextViewProblemTitle;
    private TextView mTextViewProblemDescription;
    private PSFileManager mFileManagerAudioRequest;
    private PSProtocolItem mProtocolView;
    private ImageView mRequestDataArrow;

    private PSExpandableHeader mExpandableExaminations;
    private PSExpandableHeader mExpandableCalls;
    private PSExpandableHeader mExpandableFiles;
    private RecyclerView mRecyclerViewExaminations;
    private PSFileManager mFileManager;
    private PSFileManager mFileManagerCalls;
    private RHSJavaApi mApi;
    private ProgressBar progressBar;

    private View mLlTimeline;
    private View mTvSeperatorDescription;
    private View mSeparatorFilesView;
    private View mSeparatorExaminationsView;
    private RecyclerViewAdapterExaminationList mRVExaminationsAdapter;
    /**
     * A copy of the examinations on screen, created fresh in onViewCreated. The delete callback
     * removes from it by position, and it is the list sent to the host and to the header listener.
     */
    private ArrayList<MedicalResearchInfo> mExaminationsList;
    private FragmentRequestValuesListener mFragmentRequestValuesListener;
    /**
     * Set to true for status 2 by the first newInstance and by loadReport, or from the readonly
     * flag by the second newInstance. When true, file managers get no fast delete and examination
     * items are disabled.
     */
    protected boolean mIsClosedRequest = false;

    /**
     * Blocks repeated profile taps once one has started opening a profile. Only onResume clears
     * it.
     */
    private boolean mProfileOpening;
    /**
     * Whether the description or audio list is currently cut short. mRequestDataCollapseListener
     * reads it only while isEllipsized is 1.
     */
    private boolean mRequestDataCollapsed;

    private NestedScrollView mScrollContainer;

    /**
     * Three states: -1 means not measured yet, 0 means the content fits, and 1 means it can be
     * collapsed and the arrow toggles it. Nothing in this class sets it back to -1, so later
     * initTextRequest calls keep the first result.
     */
    private int isEllipsized = -1;

    /**
     * Read from resources in onViewCreated before initTextRequest uses it.
     */
    private int description_max_lines;

    /**
     * Holds the view-state subscription. onDestroyView clears it, and clear leaves the container
     * usable, so a recreated view can subscribe again.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private RequestInformationLegacyViewModel viewModel;

    @Inject
    protected AppViewModelFactory viewModelFactory;

    /**
     * Created only for an unpaid request in setRequestPayStatus, and dismissed in onDestroy.
     */
    private CustomTabManager mTabManager;

    private CardView cardViewPayment;
    private TextView textViewPaymentHeader;
    private View viewDividerPayment;
    private View viewPaymentContent;
    private View viewPaymentInput;
    private TextView textViewFullPrice;
    private ViewGroup viewGroupPriceHistoryContainer;
    private EditText editTextPromoCode;
    private Button buttonPromoCode;
    private TextView textViewPromoCodeError;
    private Button buttonPaymentApply;
    private TextView textViewPaymentError;
    private CardView cardViewCancel;
    private CardView cardViewRate;
    private Button buttonRate;

    /**
     * Marks the request closed when its status is 2. The arguments bundle keeps the report, the
     * push flag and the closed flag, for onCreate to read back.
     */
    public static FragmentRequestRedesign newInstance(ConsultationReport data, boolean fromPushNotification) {
        FragmentRequestRedesign instance = new FragmentRequestRedesign();
        instance.mReport = data;
        instance.fromPushNotification = fromPushNotification;
        if (data.Request.Status == 2) {
            instance.mIsClosedRequest = true;
        }
        // The arguments keep the same values for a fragment that the system rebuilds.
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_REPORT, data);
        args.putBoolean(EXTRA_FROM_PUSH_NOTIFICATION, fromPushNotification);
        args.putBoolean(EXTRA_CLOSED_REQUEST, instance.mIsClosedRequest);
        instance.setArguments(args);

        return instance;
    }

    /**
     * Here the closed flag comes from the caller rather than the status. The push flag is not
     * stored, so it keeps its default false, and a rebuilt fragment reads false too because the
     * key is absent.
     */
    public static FragmentRequestRedesign newInstance(ConsultationReport data, boolean readonly, boolean fromPushNotification) {
        FragmentRequestRedesign instance = new FragmentRequestRedesign();
        instance.mReport = data;
        instance.mIsClosedRequest = readonly;
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_REPORT, data);
        args.putBoolean(EXTRA_CLOSED_REQUEST, readonly);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PSApplication.getApplicationComponent().inject(this);
        // A fragment rebuilt by the system takes back from its arguments what newInstance set.
        if (mReport == null && getArguments() != null) {
            // This branch runs only when mReport is null. A fragment from newInstance keeps the
            // fields it was given and does not read the arguments.
            mReport = (ConsultationReport) getArguments().getSerializable(EXTRA_REPORT);
            fromPushNotification = getArguments().getBoolean(EXTRA_FROM_PUSH_NOTIFICATION);
            mIsClosedRequest = getArguments().getBoolean(EXTRA_CLOSED_REQUEST);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_request_redesign, container, false);
        bindViews(root);
        // The view model is scoped to the fragment, not to its view, so it outlives view
        // recreation while the subscription is renewed.
        viewModel = new ViewModelProvider(this, viewModelFactory).get(RequestInformationLegacyViewModel.class);
        // States are delivered on the main thread, so renderState can touch views. An error is
        // only printed, and it ends the subscription.
        disposables.add(viewModel.getViewState()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::renderState, throwable -> {
                    throwable.printStackTrace();
                }));

        mLlTimeline = root.findViewById(R.id.llTimeline);
        mLlTimelIneItems = root.findViewById(R.id.ll_timeline_items);
        progressBar = root.findViewById(R.id.progressBar);
        mAnswerRoot = root.findViewById(R.id.ll_answer_root);
        mScrollContainer =  root.findViewById(R.id.scroll_container);

        mPsic =  root.findViewById(R.id.psic);
        mPsic.setOnPSInfoCardListener(new PSInfoCard.OnPSInfoCardListener() {
            @Override
            public void OnDoctorClick(long personId, long specializationId) {
                // Taps are ignored while a profile is opening, and for requests in status 0 or 4.
                if (mProfileOpening || mReport.Request.Status == 0 || mReport.Request.Status == 4) {
                    return;
                }

                if (isFragmentAttachedCorrectly()) {
                    // Set before the runnable runs, so a second tap is dropped even if the host is
                    // slow. If the listener is null, the flag still stays set until the next
                    // onResume.
                    mProfileOpening = true;

                    new PSRunDalayHelper().runSyncIfCan(() -> {
                        if (mFragmentRequestValuesListener != null) {
                            mFragmentRequestValuesListener.OnDoctorClick(personId, specializationId);
                        }
                    });
                }
            }

            @Override
            public void OnPatientClick(long patientId) {
                // Unlike the doctor tap, the patient tap is not filtered by request status.
                if (mProfileOpening) {
                    return;
                }

                if (isFragmentAttachedCorrectly()) {
                    mProfileOpening = true;

                    new PSRunDalayHelper().runSyncIfCan(() -> {
                        if (mFragmentRequestValuesListener != null) {
                            mFragmentRequestValuesListener.OnPatientClick(patientId);
                        }
                    });
                }
            }
        });

        mTextViewProblemTitle = root.findViewById(R.id.textViewProblemTitle);
        mTextViewProblemDescription = root.findViewById(R.id.textViewProblemDescription);
        mFileManagerAudioRequest = root.findViewById(R.id.fileManagerAudioRequest);
        // The audio request manager lists recordings without nesting, last divider or fast delete.
        // initAudioRequest later enables fast delete for editable requests.
        mFileManagerAudioRequest.setNested(false);
        mFileManagerAudioRequest.showLastDivider(false);
        mFileManagerAudioRequest.setFastDeleteMode(false);
        mFileManagerAudioRequest.setTagsDictionary(mTagsDictionary);

        mExpandableCalls = root.findViewById(R.id.expandableCalls);
        mExpandableCalls.setTitle(R.string.file_loader_archive_records);
        // The calls header gets no plus action. initFiles sets it to null again.
        mExpandableCalls.setExpandableHeaderListener(null);
        mExpandableCalls.setScrollContainer(mScrollContainer);

        mExpandableFiles = root.findViewById(R.id.expandableFiles);
        mExpandableFiles.setScrollContainer(mScrollContainer);
        mExpandableExaminations = root.findViewById(R.id.expandableExaminations);
        mExpandableExaminations.setScrollContainer(mScrollContainer);

        mProtocolView = root.findViewById(R.id.protocol_view);
        mProtocolView.setOnPSProtocolItemListener(new PSProtocolItem.OnPSProtocolItemListener() {
            @Override
            public void OnToggle(boolean show) {
                if (show){
                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            if (!PSCommonUtils.isViewFullyVisible(mProtocolView) && mProtocolView !=null) {
                                //its not fully visible

                                int offset=(int) mProtocolView.getY();

                                mScrollContainer.smoothScrollBy(0, offset);
                            }
                        }
                    }, 200);
                }

            }
        });

        mRequestDataArrow = root.findViewById(R.id.request_data_arrow);
        mTvSeperatorDescription = root.findViewById(R.id.seperatorDescription);
        mSeparatorFilesView = root.findViewById(R.id.separatorFiles);
        mSeparatorExaminationsView = root.findViewById(R.id.separatorExaminations);

        // Fills the info card from the report's own paid flag. For an unpaid request it also
        // creates the tab manager.
        setRequestPayStatus(mReport.PayInfo.IsPaid);

        // The header's selected state is set by renderState from getPaymentExpanded, so the view
        // model learns whether the section is currently open.
        textViewPaymentHeader.setOnClickListener(v -> viewModel.onPayForConsultationClick(textViewPaymentHeader.isSelected()));
        editTextPromoCode.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Only edits made while the field has focus notify the view model. Text set by
                // renderState while the field lacks focus does not echo back.
                if (editTextPromoCode.isFocused()) {
                    viewModel.onPromoCodeTextChange();
                }
            }
        });
        // AllCaps is appended to the layout's existing filters instead of replacing them. With one
        // existing filter, the copy has length 2 and AllCaps sits at index 1.
        InputFilter[] filters = editTextPromoCode.getFilters();
        InputFilter[] inputFilters = Arrays.copyOf(filters, filters.length + 1);
        inputFilters[inputFilters.length - 1] = new InputFilter.AllCaps();
        editTextPromoCode.setFilters(inputFilters);
        // The hint is captured once. It is hidden while the field has focus and put back when
        // focus leaves.
        CharSequence hint = editTextPromoCode.getHint();
        editTextPromoCode.setOnFocusChangeListener((view, hasFocus) -> editTextPromoCode.setHint(hasFocus ? "" : hint));
        // Sends the typed code, which AllCaps has already uppercased.
        buttonPromoCode.setOnClickListener(v -> viewModel.onPromoCodeApply(editTextPromoCode.getText().toString()));
        buttonPaymentApply.setOnClickListener(v -> viewModel.onPaymentApply());
        // The view model hears about cancellation only when the confirmation dialog's action runs.
        // Dismissing the dialog does nothing.
        cardViewCancel.setOnClickListener(v -> CancelConsultationDialog.newInstance()
                .setOnAction(() -> {
                    viewModel.onCancelConsultationClick();
                    return null;
                })
                .show(requireActivity().getSupportFragmentManager(), CancelConsultationDialog.getTAG()));
        // The rate button is wired only when the feature is on. renderState gates the rate card's
        // visibility on the same flag.
        if (PSApplication.getInstance().isUseRateConsultation()) {
            buttonRate.setOnClickListener(v -> viewModel.onRateClick());
        }

        // Starts the view model with the request id, target doctor specialization, slot date,
        // status and push flag. Its states then flow into renderState.
        viewModel.onCreate(mReport.Request.Id, mReport.Request.TargetDoctorSpecializationId, mReport.Request.SlotDate, mReport.Request.getConsultationStatus(), fromPushNotification);
        return root;
    }

    /**
     * Binds the payment, cancel and rate views. Both the listeners in onCreateView and renderState
     * need them, so this runs first.
     */
    private void bindViews(View root) {
        cardViewPayment = root.findViewById(R.id.cardViewPayment);
        textViewPaymentHeader = root.findViewById(R.id.textViewPaymentHeader);
        viewDividerPayment = root.findViewById(R.id.viewDividerPayment);
        viewPaymentContent = root.findViewById(R.id.viewPaymentContent);
        viewPaymentInput = root.findViewById(R.id.viewPaymentInput);
        textViewFullPrice = root.findViewById(R.id.textViewFullPrice);
        viewGroupPriceHistoryContainer = root.findViewById(R.id.viewGroupPriceHistoryContainer);
        editTextPromoCode = root.findViewById(R.id.editTextPromoCode);
        buttonPromoCode = root.findViewById(R.id.buttonPromoCode);
        textViewPromoCodeError = root.findViewById(R.id.textViewPromoCodeError);
        buttonPaymentApply = root.findViewById(R.id.buttonPaymentApply);
        textViewPaymentError = root.findViewById(R.id.textViewPaymentError);
        cardViewCancel = root.findViewById(R.id.cardViewCancel);
        cardViewRate = root.findViewById(R.id.cardViewRate);
        buttonRate = root.findViewById(R.id.buttonRate);
    }

    /**
     * Every field is nullable, and a null field leaves its views unchanged, so a state carries
     * only what changed. The navigation, reload, keyboard and rating fields act on each state in
     * which they are non-null.
     */
    private void renderState(RequestInformationLegacyViewState state) {
        if (state == null) {
            return;
        }

        if (state.getLoading() != null) {
            progressBar.setVisibility(state.getLoading() ? View.VISIBLE : View.GONE);
        }

        if (state.getContent() != null) {
            mScrollContainer.setVisibility(state.getContent() ? View.VISIBLE : View.GONE);
        }

        // Only the presence of the reload field matters. It refreshes the host only when the host
        // is an ActivityAnswer.
        if (state.getReload() != null
                && requireActivity() instanceof ActivityAnswer) {
            ((ActivityAnswer) requireActivity()).updateState();
        }

        // The presence of the field alone hides the keyboard from the promo code field.
        if (state.getHideKeyboard() != null) {
            PSCommonUtils.hideSoftKeyboard(editTextPromoCode);
        }

        if (state.getNavigationToPaymentWeb() != null) {
            NavigationToPaymentWeb destination = state.getNavigationToPaymentWeb();
            // Opens the payment page with the URL and date from the state, tagged as a payment
            // event.
            startActivity(PaymentWebActivity.createIntent(requireActivity(),
                    destination.getUrl(),
                    ConsultationEvent.PAYMENT,
                    destination.getDate(),
                    false));
        }

        if (state.getNavigationToPaymentCards() != null) {
            NavigationToPaymentCards destination = state.getNavigationToPaymentCards();
            // Opens the saved card list for this consultation, with the date from the state and a
            // payment event.
            startActivity(PaymentCardListActivity.createIntent(requireActivity(),
                    destination.getConsultationId(),
                    destination.getDate(),
                    ConsultationEvent.PAYMENT,
                    true));
        }

        if (state.getPaymentVisible() != null) {
            cardViewPayment.setVisibility(state.getPaymentVisible() ? View.VISIBLE : View.GONE);
        }

        // One value drives three views: the header's selected state, which is also what the header
        // click reports, plus the divider and the content.
        if (state.getPaymentExpanded() != null) {
            textViewPaymentHeader.setSelected(state.getPaymentExpanded());
            viewDividerPayment.setVisibility(state.getPaymentExpanded() ? View.VISIBLE : View.GONE);
            viewPaymentContent.setVisibility(state.getPaymentExpanded() ? View.VISIBLE : View.GONE);
        }

        if (state.getPaymentInput() != null) {
            Boolean visible = state.getPaymentInput().getVisible();
            if (visible != null) {
                viewPaymentInput.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            Spannable fullPrice = state.getPaymentInput().getFullPrice();
            if (fullPrice != null) {
                textViewFullPrice.setText(fullPrice);
            }

            // The price list is rebuilt whole each time: all rows are removed, and one row is
            // inflated per entry. An empty list leaves the container empty.
            List<PriceTitleValue> priceHistory = state.getPaymentInput().getPriceHistory();
            if (priceHistory != null) {
                viewGroupPriceHistoryContainer.removeAllViews();
                for (PriceTitleValue price : priceHistory) {
                    View item = getLayoutInflater().inflate(R.layout.item_create_request_price, viewGroupPriceHistoryContainer, false);

                    TextView textViewTitle = item.findViewById(R.id.textViewTitle);
                    textViewTitle.setText(price.getTitle());

                    TextView textViewValue = item.findViewById(R.id.textViewValue);
                    textViewValue.setText(price.getValue());

                    viewGroupPriceHistoryContainer.addView(item);
                }
            }

            PaymentPromoCode promoCode = state.getPaymentInput().getPromoCode();
            if (promoCode != null) {
                String promoCodeValue = promoCode.getValue();
                if (promoCodeValue != null) {
                    editTextPromoCode.setText(promoCodeValue);
                }

                PaymentPromoCodeState promoCodeState = promoCode.getState();
                if (promoCodeState != null) {
                    // The field tint, text color, button title and button background all come from
                    // resource ids held by the promo code state.
                    ColorStateList tintColor = ContextCompat.getColorStateList(requireActivity(), promoCodeState.getEditTextBackgroundTintColorRes());
                    int textColor = ContextCompat.getColor(requireContext(), promoCodeState.getEditTextColorRes());
                    ViewCompat.setBackgroundTintList(editTextPromoCode, tintColor);
                    editTextPromoCode.setTextColor(textColor);
                    buttonPromoCode.setText(promoCodeState.getButtonTitleRes());
                    buttonPromoCode.setBackgroundResource(promoCodeState.getButtonBackgroundRes());

                    // ACTIVE and ERROR leave the button clickable, and only ERROR shows the error
                    // text. INACTIVE and SUCCESS make the button unclickable and hide the error.
                    switch (promoCodeState) {
                        case ACTIVE:
                            buttonPromoCode.setClickable(true);
                            textViewPromoCodeError.setVisibility(View.GONE);
                            break;
                        case ERROR:
                            buttonPromoCode.setClickable(true);
                            textViewPromoCodeError.setVisibility(View.VISIBLE);
                            break;
                        case INACTIVE:
                        case SUCCESS:
                            buttonPromoCode.setClickable(false);
                            textViewPromoCodeError.setVisibility(View.GONE);
                            break;
                    }
                }

                // The error text is set apart from its visibility. The switch above decides
                // whether it shows.
                String promoCodeError = promoCode.getError();
                if (promoCodeError != null) {
                    textViewPromoCodeError.setText(promoCodeError);
                }
            }
        }

        if (state.getPaymentError() != null) {
            // The payment error works the same way: its visibility and text each change only when
            // their field is non-null.
            Boolean visible = state.getPaymentError().getVisible();
            if (visible != null) {
                textViewPaymentError.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            String message = state.getPaymentError().getMessage();
            if (message != null) {
                textViewPaymentError.setText(message);
            }
        }

        if (state.getCancelVisible() != null) {
            cardViewCancel.setVisibility(state.getCancelVisible() ? View.VISIBLE : View.GONE);
        }

        // Even when the state asks, the rate card stays as it is while the rating feature is off.
        if (PSApplication.getInstance().isUseRateConsultation() && state.getRateVisible() != null) {
            cardViewRate.setVisibility(state.getRateVisible() ? View.VISIBLE : View.GONE);
        }

        // The rating sheet goes on the activity's fragment manager, and the rate-app dialog on the
        // child fragment manager. The view model is told only on finish. On dismiss, the app
        // dialog shows only when isFoodFessional is false and RateAppDialog.isShouldShowNow allows
        // it.
        if (state.getNavigationToRating() != null) {
            ConsultationRatingBottomSheetDialog.newInstance(mReport.Request.Id)
                    .setOnRatingFinished(() -> {
                        viewModel.onRatingFinished();
                        return null;
                    })
                    .setOnDismissed(() -> {
                        boolean isFoodFile = PSApplication.getInstance().isFoodFessional();
                        if(!isFoodFile) {
                            if (RateAppDialog.isShouldShowNow(requireContext())) {
                                RateAppDialog.newInstance().show(getChildFragmentManager(), RateAppDialog.getTAG());
                            }
                        }
                        return null;
                    })
                    .show(requireActivity().getSupportFragmentManager(), ConsultationRatingBottomSheetDialog.getTAG());
        }
    }

    /**
     * Connects the audio request manager to the API and the file client. onViewCreated calls it
     * after initFiles.
     */
    public void doInitFileManager(RHSJavaApi api) {
        mFileManagerAudioRequest.initialize(api, FileController.getClient());
    }

    /**
     * A null array, or the one already held, is ignored. Managers that exist get the new array
     * now. Managers built later by initFiles take it from the field.
     */
    public void setTagsDictionary(PSTableDictionary[] tagsDictionary) {
        if (tagsDictionary == null || (tagsDictionary == mTagsDictionary)) {
            return;
        }

        mTagsDictionary = tagsDictionary;
        if (mFileManager != null) {
            mFileManager.setTagsDictionary(mTagsDictionary);
        }

        if (mFileManagerCalls != null) {
            mFileManagerCalls.setTagsDictionary(mTagsDictionary);
        }

        if (mFileManagerAudioRequest != null) {
            mFileManagerAudioRequest.setTagsDictionary(mTagsDictionary);
        }
    }

    public void loadDataAndInit(boolean reload) {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Coming back to the fragment allows a profile to be opened again.
        mProfileOpening = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        description_max_lines = getResources().getInteger(R.integer.request_description_max_lines);
        mExaminationsList = new ArrayList<>();
        if (isFragmentAttachedCorrectly() && mReport != null && mReport.Request != null) {
            // The application context must implement RHSApiProvider, otherwise the cast throws.
            mApi = ((RHSApiProvider) getActivity().getApplicationContext()).getApi(getActivity());
            loadStatusHistory(mReport.Request.Id);
            // readonly true means initFiles adds no plus action itself. Its own
            // updateFilesExpandableView call still sets one when the count is zero and the status
            // is not 2.
            initFiles(mApi, null, true);
            doInitFileManager(mApi);
            setCallsSubtitleCount(0);
            initTextRequest();
            fillProtocols();
        }

        // The receivers are registered even when the guard above skipped setup. They are removed
        // in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mAttachFileReceiver, new IntentFilter("ru.medotrade.mobile.attachrequestfile"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mDeleteFileReceiver, new IntentFilter("ru.medotrade.mobile.deleterequestfile"));
    }

    /**
     * Attaches mFileManager as the files section's content and opens it. The manager is null until
     * initFiles has run.
     */
    public void showFiles() {
        if (mExpandableFiles != null) {
            mExpandableFiles.setExpandableView(mFileManager);
            mExpandableFiles.setExpanded(true);
        }
    }

    /**
     * Delegates to mFileManager, so initFiles must have run first.
     */
    public List<String> getFileIds() {
        return mFileManager.getFileIds();
    }

    // Accumulates the child's offset up the view hierarchy until the scroll container is reached
    private void getDeepChildOffset(final ViewParent mainParent, final View child, final Rect accumulatedOffset) {
        // Each level adds the child's left to right, its top to top, and its bottom less the
        // container height to bottom, then recurses into the parent. At the container, bottom is
        // capped at top; for example, a bottom of 500 with a top of 340 becomes 340. Every parent
        // up to mScrollContainer must be a ViewGroup.
        ViewGroup parent = (ViewGroup) mainParent;
        accumulatedOffset.right += child.getLeft();
        accumulatedOffset.bottom += child.getBottom() - mScrollContainer.getHeight();
        accumulatedOffset.top += child.getTop();
        if (parent.equals(mScrollContainer)) {
            if (accumulatedOffset.bottom > accumulatedOffset.top) {
                accumulatedOffset.bottom = accumulatedOffset.top;
            }
        }else {
            getDeepChildOffset(parent.getParent(), parent, accumulatedOffset);
        }
    }

    /**
     * Shows the text description only for a non-audio request with a non-empty Body, and Body must
     * be non-null. The audio manager is hidden first, so an audio request with no recordings shows
     * neither.
     */
    private void initTextRequest() {
        mFileManagerAudioRequest.setVisibility(View.GONE);

        if (!mReport.Request.Body.isEmpty() && !mReport.Request.IsAudioRequest) {
            mTextViewProblemDescription.setVisibility(View.VISIBLE);
            mTextViewProblemDescription.setText(mReport.Request.Body);
            // Allowing one more line than the limit lets the measurement tell a longer text apart.
            // With a limit of 5, up to 6 lines are laid out.
            mTextViewProblemDescription.setMaxLines(this.description_max_lines+1);
            // The line count is known only after layout, hence the post. With a limit of 5, a
            // count of 6 collapses the text to 5 and shows the arrow, while a count of 4 hides the
            // arrow and sets isEllipsized to 0.
            mTextViewProblemDescription.post(() -> {
                if (isEllipsized == -1) {
                    if (mTextViewProblemDescription.getLineCount() > this.description_max_lines) {
                        mRequestDataCollapsed = true;
                        isEllipsized = 1;
                        mTextViewProblemDescription.setMaxLines(description_max_lines);
                        mRequestDataArrow.setVisibility(View.VISIBLE);
                        mTextViewProblemDescription.setOnClickListener(mRequestDataCollapseListener);
                        mRequestDataArrow.setOnClickListener(mRequestDataCollapseListener);
                    } else {
                        isEllipsized = 0;
                        mRequestDataArrow.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Replaces the audio list and shows it instead of the text. Null data or a detached fragment
     * leaves everything as is. Fast delete is on only when readonly is false. Unlike the text
     * path, this sets isEllipsized each time; for example, 3 recordings show 2 and the arrow, and
     * 2 recordings hide the arrow.
     */
    public void initAudioRequest(PSFileManager.FileEventListener listener, List<FileInfo> data, boolean readonly) {
        if (data != null && isFragmentAttachedCorrectly()) {
            int count = data.size();
            mFileManagerAudioRequest.clear();
            mFileManagerAudioRequest.setVisibility(View.VISIBLE);
            mTextViewProblemDescription.setVisibility(View.GONE);

            mFileManagerAudioRequest.setFastDeleteMode(!readonly, false);
            mFileManagerAudioRequest.loadFiles(data, null);
            mFileManagerAudioRequest.showLastDivider(false);
            mFileManagerAudioRequest.setOnFileEventListener(listener);

            if (count > AUDIO_FILES_COLLAPSED_COUNT) {
                isEllipsized = 1;
                mFileManagerAudioRequest.setMaxCount(AUDIO_FILES_COLLAPSED_COUNT);
                mRequestDataArrow.setVisibility(View.VISIBLE);
                mFileManagerAudioRequest.setOnClickListener(mRequestDataCollapseListener);
                mRequestDataArrow.setOnClickListener(mRequestDataCollapseListener);
                mRequestDataCollapsed = true;
            } else {
                isEllipsized = 0;
                mRequestDataArrow.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A null list counts as zero. The files content is attached when there are files, otherwise
     * the section is closed and emptied. updateFilesExpandableView then recomputes the subtitle
     * and visibility from the manager's own count.
     */
    public void initFilesFromReport(List<FileInfo> dataFiles) {
        int count = dataFiles != null ? dataFiles.size() : 0;

        mFileManager.clear();
        mFileManager.loadFiles(dataFiles, null);

        if (count > 0) {
            mExpandableFiles.setExpandableView(mFileManager);
        } else {
            mExpandableFiles.setExpanded(false);
            mExpandableFiles.removeExpandableView();
        }

        updateFilesExpandableView();
    }

    /**
     * With no recordings, the request falls back to its text description.
     */
    public void initAudioFromReport(PSFileManager.FileEventListener listener, List<FileInfo> dataAudio, boolean readonly) {
        if (dataAudio == null || dataAudio.isEmpty()) {
            initTextRequest();
        } else {
            initAudioRequest(listener, dataAudio, readonly);
        }
    }

    /**
     * Refreshes the calls section from the calls manager's current count.
     */
    public void initCallsFromReport(List<FileInfo> dataCalls) {
        updateCallsExpandableView();
    }

    /**
     * The protocol audio is set only when there is at least one recording and the fragment is
     * attached.
     */
    public void initAudioProtocolFromReport(List<FileInfo> dataAudio, RHSJavaApi mApi, PSFileManager.FileEventListener listener) {
        if (dataAudio != null && !dataAudio.isEmpty() && isFragmentAttachedCorrectly()) {
            mProtocolView.setAudioProtocol(dataAudio, mApi, listener);
        }
    }

    /**
     * Picks one of three states from the manager's count. With files, the section shows with a
     * plural subtitle, for example three files. Without files, a request in status 2 hides the
     * section and its separator. Otherwise the section is closed and emptied, gets the no-files
     * subtitle, and its plus opens the host's add flow.
     */
    public void updateFilesExpandableView() {
        if (isFragmentAttachedCorrectly()) {
            final int count = mFileManager.getCount(true);

            if (count > 0) {
                mExpandableFiles.setVisibility(View.VISIBLE);
                mTvSeperatorDescription.setVisibility(View.VISIBLE);
                mExpandableFiles.setExpandableView(mFileManager);
                mExpandableFiles.setSubtitle(getResources().getQuantityString(R.plurals.emk_files_count, count, count));
            } else if (mReport.Request.Status == 2) {
                mExpandableFiles.setVisibility(View.GONE);
                mTvSeperatorDescription.setVisibility(View.GONE);
            } else {
                mExpandableFiles.setExpanded(false);
                mExpandableFiles.removeExpandableView();
                mExpandableFiles.setSubtitle(R.string.emk_files_no_files);
                mExpandableFiles.setExpandableHeaderListener(() -> {
                    if (mFragmentRequestValuesListener != null) {
                        mFragmentRequestValuesListener.onPlusClicked();
                    }
                });
            }
        }
    }

    /**
     * Set this before onViewCreated, otherwise the requests made there for the timeline and the
     * specialization have no one to reach.
     */
    public void setFragmentRequestValuesListener(FragmentRequestValuesListener mFragmentRequestValuesListener) {
        this.mFragmentRequestValuesListener = mFragmentRequestValuesListener;
    }

    /**
     * Copies a non-empty list into mExaminationsList and, when updateServer is true, sends it to
     * the host. It then builds a fresh adapter. A closed request gets disabled items and a delete
     * callback that does nothing, while an open one gets deletable items. A null or empty list
     * only resets the subtitle and closes the section.
     */
    public void updateExaminationsExpandableView(ArrayList<MedicalResearchInfo> list, boolean updateServer) {
        if (list != null && !list.isEmpty()) {
            mExaminationsList.clear();
            mExaminationsList.addAll(list);

            if (updateServer) {
                if (mFragmentRequestValuesListener != null) {
                    mFragmentRequestValuesListener.addExaminationsToReport(mExaminationsList);
                }
            }

            // The recycler holder is inflated once and reused by later calls. It has no parent, so
            // the header places it.
            if (mExaminationsRoot == null || mRecyclerViewExaminations == null) {
                mExaminationsRoot = getActivity().getLayoutInflater().inflate(
                        R.layout.view_examination_recyclerview,
                        null,
                        false
                );
                mRecyclerViewExaminations = mExaminationsRoot.findViewById(R.id.rvExaminations);
                mRecyclerViewExaminations.setNestedScrollingEnabled(false);
            }

            if (mIsClosedRequest) {
                // The adapter wraps the list passed in, not mExaminationsList. Both hold the same
                // items in the same order when it is built.
                mRVExaminationsAdapter = new RecyclerViewAdapterExaminationList(
                        getActivity(),
                        SelectableModelWrapper.wrapModelList(
                                list,
                                true,
                                new ExaminationSelectionListener()
                        ),
                        PSFileLoaderResearchItem.ResearchItemType.Disabled,
                        (MedicalResearchInfo info) -> {
                            // Opening an examination needs the storage write permission. Without
                            // it, an error dialog is shown instead.
                            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                if (mFragmentRequestValuesListener != null) {
                                    mFragmentRequestValuesListener.showActivityExamination(info, false);
                                }
                            } else {
                                PSDialogUtils.doShowErrorFromResult(
                                        getContext(), getString(R.string.error_no_permission_file_write)
                                );
                            }
                        },
                        position -> {

                        }
                );
            } else {
                mRVExaminationsAdapter = new RecyclerViewAdapterExaminationList(
                        getActivity(),
                        SelectableModelWrapper.wrapModelList(
                                list,
                                true,
                                new ExaminationSelectionListener()
                        ),
                        PSFileLoaderResearchItem.ResearchItemType.Deletable,
                        (MedicalResearchInfo researchInfo) -> {
                            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                if (mFragmentRequestValuesListener != null) {
                                    mFragmentRequestValuesListener.showActivityExamination(researchInfo, false);
                                }
                            } else {
                                PSDialogUtils.doShowErrorFromResult(
                                        getContext(), getString(R.string.error_no_permission_file_write)
                                );
                            }
                        },
                        (int position) -> {
                            // Removes from the copy by adapter position, takes the subtitle count
                            // from the adapter, and sends what remains to the host. For example,
                            // deleting position 1 of three items leaves items 0 and 2 to report.
                            mExaminationsList.remove(position);
                            setCountExaminations(mRVExaminationsAdapter.getItemCount());
                            if (mFragmentRequestValuesListener != null) {
                                mFragmentRequestValuesListener.addExaminationsToReport(mExaminationsList);
                            }
                        }
                );
            }

            mRecyclerViewExaminations.setAdapter(mRVExaminationsAdapter);

            // The shared recycler holder becomes the section's content, and the subtitle takes the
            // new list's size.
            mExpandableExaminations.setExpandableView(mExaminationsRoot);
            setCountExaminations(list.size());
        } else {
            setCountExaminations(0);
        }
    }

    /**
     * The calls section and the examinations separator show only when the calls manager holds
     * records. An empty manager also closes the section and removes its content. initFiles must
     * have created mFileManagerCalls.
     */
    public void updateCallsExpandableView() {
        if (isFragmentAttachedCorrectly()) {
            int count = mFileManagerCalls.getCount(true);
            mExpandableCalls.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
            mSeparatorExaminationsView.setVisibility(count != 0 ? View.VISIBLE : View.GONE);

            if (count > 0) {
                mExpandableCalls.setExpandableView(mFileManagerCalls);
                mExpandableCalls.setSubtitle(getResources().getQuantityString(R.plurals.emk_files_count, count, count));
            } else {
                mExpandableCalls.setSubtitle(R.string.emk_records_no_records);
                mExpandableCalls.setExpanded(false);
                mExpandableCalls.removeExpandableView();
            }
        }
    }

    /**
     * Loads one attachment by its id into the files manager and refreshes the section. Nothing
     * happens while the fragment is detached.
     */
    public void addFileFromChat(String guid) {
        if (isFragmentAttachedCorrectly()) {
            ArrayList<String> ids = new ArrayList<>();
            ids.add(guid);

            mFileManager.loadFiles(ids, (OnRequestFileCollectionComplete) null);
            updateFilesExpandableView();
        }
    }

    /**
     * Unlike addFileFromChat, this does not check attachment. mFileManager must already exist.
     */
    public void attachFileFromChat(PSPubnubMessage message) {
        mFileManager.attachFileFromChat(message, null);
        updateFilesExpandableView();
    }

    /**
     * Removes the attachment's row by id and refreshes the section. It does nothing before
     * initFiles has run. The chat flag is not read.
     */
    public void deleteFileFromUI(String guid, boolean isFromChat) {
        if (mFileManager != null) {
            mFileManager.removeFileView(guid);
            updateFilesExpandableView();
        }
    }

    /**
     * Uploads a local file with one tag. A detached fragment, or a file whose extension gives a
     * null or empty MIME type, is dropped without a message. The files section opens right away
     * and again on success, when the host also gets the new file id. A failure shows the server's
     * message.
     */
    public void addFileToRequest(File file, Integer tagId) {
        if (!isFragmentAttachedCorrectly()) {
            return;
        }

        String mimeType = PSFileUtils.getMimeTypeByExtension(getActivity(), file);
        if (mimeType == null || (mimeType.equals(""))) {
            return;
        }

        // Wrapping the single-element list gives the manager a mutable list holding the one tag,
        // which may be null.
        mFileManager.add(file, new ArrayList<>(Collections.singletonList(tagId)), new OnRequestEntityComplete<PSFile>() {
            @Override
            public void OnSuccess(final RHSResponseObject obj, final PSFile entity) {
                super.OnSuccess(obj, entity);
                if (isFragmentAttachedCorrectly()) {
                    if (mFragmentRequestValuesListener != null) {
                        mFragmentRequestValuesListener.addFileToReport(entity.getFileId());
                    }
                    showFiles();
                }
            }

            @Override
            public void OnComplete(final RHSResponseObject obj) {
                super.OnComplete(obj);
            }

            @Override
            public void OnFail(final RHSResponseObject obj, final String errMessage) {
                super.OnFail(obj, errMessage);
                if (isFragmentAttachedCorrectly()) {
                    PSDialogUtils.doShowErrorFromResult(getContext(), errMessage);
                }
            }
        });

        showFiles();
    }

    /**
     * Reads the examinations picked on another screen from EXTRA_REQUEST_LIST. Each element must
     * be a MedicalResearchInfo, or the cast throws. updateServer is true, so the host gets the new
     * list.
     */
    public void updateExaminationList(Intent dataIntent) {
        if (dataIntent.getParcelableArrayExtra("EXTRA_REQUEST_LIST") != null) {
            Parcelable[] p = dataIntent.getParcelableArrayExtra("EXTRA_REQUEST_LIST");
            MedicalResearchInfo[] mriArray = new MedicalResearchInfo[p.length];

            for (int i = 0; i < p.length; i++) {
                mriArray[i] = (MedicalResearchInfo) p[i];
            }

            ArrayList<MedicalResearchInfo> researchInfos = new ArrayList<>();
            // The list keeps the array's order, and the adapter positions follow it.
            for (Parcelable parcelable : p) {
                MedicalResearchInfo mri = (MedicalResearchInfo) parcelable;
                researchInfos.add(mri);
            }
            updateExaminationsExpandableView(researchInfos, true);
        }
    }

    public void initExaminationsFromReport(ArrayList<MedicalResearchInfo> data, boolean resetData) {
        initExaminations(data, resetData);
    }

    /**
     * Replaces the report and recomputes the closed flag from its status. Views already filled are
     * not refreshed here, and later calls read the new report.
     */
    public void loadReport(ConsultationReport consultationReport) {
        mReport = consultationReport;
        mIsClosedRequest = consultationReport.Request.Status == 2;
    }

    /**
     * Passed to wrapModelList by both adapters; it ignores selection changes.
     */
    private class ExaminationSelectionListener implements SelectableModelWrapper.SelectionListener<MedicalResearchInfo> {
        public ExaminationSelectionListener() {
        }

        @Override
        public void OnSelectionChanged(SelectableModelWrapper<MedicalResearchInfo> wrapper, boolean isSelected) {
        }
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAttachFileReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDeleteFileReceiver);
        disposables.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Dismisses the tab manager created for unpaid requests. The receivers and the view-state
        // subscription are released in onDestroyView.
        if (mTabManager != null) {
            mTabManager.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Builds new file and call managers on each call, dropping the previous ones and anything they
     * had loaded. Tags go in before the first refresh. Fast delete and the files plus action are
     * only for a request that is neither closed nor read-only. The host receives the files
     * manager, and the calls header never gets a plus action.
     */
    public void initFiles(RHSJavaApi api, PSFileManager.FileEventListener listener, boolean readonly) {
        if (isFragmentAttachedCorrectly()) {
            mExpandableFiles.setTitle(R.string.file_loader_title);
            mFileManager = new PSFileManager(getActivity());
            mFileManager.initialize(api, FileController.getClient());
            mFileManager.setTagsDictionary(mTagsDictionary);
            updateFilesExpandableView();
            mFileManager.showLastDivider(false);
            if (mIsClosedRequest || readonly) {
                mFileManager.setFastDeleteMode(false);
            } else {
                mFileManager.setFastDeleteMode(true, false);
                mExpandableFiles.setExpandableHeaderListener(() -> {
                    if (mFragmentRequestValuesListener != null) {
                        mFragmentRequestValuesListener.onPlusClicked();
                    }
                });
            }

            mFileManager.setOnFileEventListener(listener);

            if (mFragmentRequestValuesListener != null) {
                mFragmentRequestValuesListener.setFileManager(mFileManager);
            }

            mFileManager.setNested(false);

            mFileManagerCalls = new PSFileManager(getActivity());
            mFileManagerCalls.setTagsDictionary(mTagsDictionary);
            mFileManagerCalls.initialize(api, FileController.getClient());
            mFileManagerCalls.showLastDivider(false);
            if (mIsClosedRequest || readonly) {
                mFileManagerCalls.setFastDeleteMode(false);
            } else {
                mFileManagerCalls.setFastDeleteMode(true, false);
                mExpandableCalls.setExpandableHeaderListener(null);
            }
            mFileManagerCalls.setOnFileEventListener(listener);
            mFileManagerCalls.setNested(false);
        }
    }

    /**
     * Writes the paid flag into the report and loads the card accordingly. A tech-support request
     * shows a fixed subject and hides the subject line. An unpaid request gets the tab manager and
     * card status 4, and a paid one gets status 0; otherwise the card is left as is. The second
     * argument is !IsDuty. loadStatusHistory, run from onViewCreated, loads the card again with
     * the request's status.
     */
    protected void setRequestPayStatus(boolean isPaid) {
        mReport.PayInfo.IsPaid = isPaid;

        Duty duty = mReport.Request.getDuty();
        String subject = duty == Duty.TECH_SUPPORT ? getResources().getString(R.string.consultation_type_tech_support) : mReport.Request.Subject;
        boolean isSubjectVisible = duty != Duty.TECH_SUPPORT;

        ConsultationStatus consultationStatus = mReport.Request.getConsultationStatus();
        if (consultationStatus == ConsultationStatus.NO_PAYMENT) {
            mTabManager = new CustomTabManager(getActivity(), true);
            mPsic.load(4,
                    !mReport.Request.IsDuty,
                    subject,
                    mReport.Request.Date,
                    isSubjectVisible);
        } else if (mReport.PayInfo.IsPaid) {
            mPsic.load(0,
                    !mReport.Request.IsDuty,
                    subject,
                    mReport.Request.Date,
                    isSubjectVisible);
        }
    }

    /**
     * Hides the examinations section and its separator for a null or empty list at the protocol
     * stage. Otherwise it fills the section without notifying the host, because the data already
     * comes from the report; before the protocol stage its plus opens the examination list.
     */
    private void initExaminations(ArrayList<MedicalResearchInfo> list, boolean resetData) {
        if (isFragmentAttachedCorrectly()) {
            // Only with resetData true does an empty or null list hide the section. With resetData
            // false, an empty list still shows the section and reaches
            // updateExaminationsExpandableView, whose empty branch sets the no-examinations
            // subtitle.
            if ((list == null || list.isEmpty()) && resetData) {
                mSeparatorFilesView.setVisibility(View.GONE);
                mExpandableExaminations.setVisibility(View.GONE);
            } else {
                mSeparatorFilesView.setVisibility(View.VISIBLE);
                mExpandableExaminations.setVisibility(View.VISIBLE);
                mExpandableExaminations.setTitle(R.string.emk_examinations);
                // The tap handler reads mFragmentRequestValuesListener and mExaminationsList at
                // the moment of the tap, not when it is set.
                mExpandableExaminations.setExpandableHeaderListener(resetData ? null
                        : () -> mFragmentRequestValuesListener.onExpandableHeaderListener(mExaminationsList));
                updateExaminationsExpandableView(list, false);
            }
        }
    }

    /**
     * A positive count gets the plural subtitle, for example 2 examinations. Zero closes the
     * section, removes its content and shows the empty text. getContext must be non-null.
     */
    private void setCountExaminations(int count) {
        if (count > 0) {
            mExpandableExaminations.setSubtitle(
                    getContext().getResources().getQuantityString(R.plurals.emk_researches_count,
                            count, count)
            );
        } else {
            mExpandableExaminations.setExpanded(false);
            mExpandableExaminations.removeExpandableView();
            mExpandableExaminations.setSubtitle(R.string.emk_examinations_no_examinations);
        }
    }

    /**
     * Like updateCallsExpandableView, but it uses the count given and does not touch the section's
     * content.
     */
    private void setCallsSubtitleCount(int count) {
        if (isFragmentAttachedCorrectly()) {
            mExpandableCalls.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
            mSeparatorExaminationsView.setVisibility(count != 0 ? View.VISIBLE : View.GONE);
            if (count == 0) {
                mExpandableCalls.setSubtitle(R.string.emk_records_no_records);
            } else {
                mExpandableCalls.setSubtitle(getResources().getQuantityString(R.plurals.emk_files_count, count, count));
            }
        }
    }

    /**
     * Fills the doctor part of the card from a loaded profile. The last flag is true for
     * tech-support requests.
     */
    public void setDoctorProfileForPatient(String speclizationName, long personId, long specialization, DoctorProfileForPatientResponse data) {
        mPsic.setDoctor(personId, specialization,
                data.FirstName,
                data.MiddleName,
                data.LastName,
                speclizationName,
                data.AvatarUrl,
                data.Sex,
                mReport.Request.getDuty() == Duty.TECH_SUPPORT);
    }

    /**
     * Shows two plain text lines in place of a doctor.
     */
    public void setDoctormPsic(String firstLine, String secondLine){
        mPsic.setDoctor(firstLine, secondLine);
    }

    /**
     * Fills the doctor area with the first case that applies: an assigned doctor with PersonId of
     * at least 1, a target doctor specialization id above 0 or a target specialization id above 0
     * (both asked from the host), or placeholder labels. The return value of setSpecialization is
     * not read. The host is then asked for the timeline, which arrives through loadTimeLine.
     */
    public void loadStatusHistory(long requestId) {
        if (isFragmentAttachedCorrectly()) {
            if (mReport.Request.DoctorInfo != null && mReport.Request.DoctorInfo.PersonId >= 1) {
                mPsic.setDoctor(mReport.Request.DoctorInfo.PersonId,
                        mReport.Request.DoctorInfo.Specialization.Id,
                        mReport.Request.DoctorInfo.FirstName,
                        mReport.Request.DoctorInfo.MiddleName,
                        mReport.Request.DoctorInfo.LastName,
                        mReport.Request.DoctorInfo.Specialization.Name,
                        mReport.Request.DoctorInfo.AvatarUrl,
                        mReport.Request.DoctorInfo.Sex,
                        mReport.Request.getDuty() == Duty.TECH_SUPPORT);
            } else if (mReport.Request.TargetDoctorSpecializationId != null && mReport.Request.TargetDoctorSpecializationId > 0) {
                if (mFragmentRequestValuesListener != null) {
                    mFragmentRequestValuesListener.getDoctorSpecialization(mReport.Request.TargetDoctorSpecializationId);
                }
            } else if (mReport.Request.TargetSpecializationId != null && mReport.Request.TargetSpecializationId > 0) {
                if (mFragmentRequestValuesListener != null) {
                    mFragmentRequestValuesListener.setSpecialization(mReport.Request.TargetSpecializationId);
                }
            } else {
                mPsic.setDoctor(getString(R.string.DoctorListSpinnerLabel), getString(R.string.fragment_doctors_list_title));
            }

            long psicStatus;
            // A status of 1 with a consilium is shown as 3. For example, status 1 without a
            // consilium stays 1.
            if (mReport.Request.Status == 1L && mReport.Request.HasConsilium) {
                psicStatus = 3L;
            } else {
                psicStatus = mReport.Request.Status;
            }

            Duty duty = mReport.Request.getDuty();
            String subject = duty == Duty.TECH_SUPPORT ? getResources().getString(R.string.consultation_type_tech_support) : mReport.Request.Subject;
            boolean isSubjectVisible = duty != Duty.TECH_SUPPORT;
            mPsic.load(psicStatus, isStatusVisible(), subject, mReport.Request.Date, isSubjectVisible);
            mPsic.setSecondOpinion(mReport.Request.IsSecondOpinion);

            if (isFragmentAttachedCorrectly()) {
                if (mFragmentRequestValuesListener != null) {
                    mFragmentRequestValuesListener.getTimeLine(requestId);
                }
            }
        }
    }

    /**
     * A request with an UNKNOWN duty always shows its status. Any other duty hides it while the
     * consultation is NO_PAYMENT or OPEN.
     */
    private boolean isStatusVisible() {
        boolean isStatusVisible;
        Duty duty = mReport.Request.getDuty();
        if (duty != Duty.UNKNOWN) {
            ConsultationStatus consultationStatus = mReport.Request.getConsultationStatus();
            switch (consultationStatus) {
                case NO_PAYMENT:
                case OPEN:
                    isStatusVisible = false;
                    break;
                default:
                    isStatusVisible = true;
                    break;
            }
        } else {
            isStatusVisible = true;
        }
        return isStatusVisible;
    }

    /**
     * A null or empty list hides the timeline. Otherwise the rows are rebuilt, one item per entry
     * in list order, which needs a non-null context.
     */
    public void loadTimeLine(ArrayList<ConsultationTimeline> consultationTimeline) {
        if (consultationTimeline != null && consultationTimeline.size() > 0) {
            mLlTimeline.setVisibility(View.VISIBLE);
            mLlTimelIneItems.removeAllViews();
            for (ConsultationTimeline ct : consultationTimeline) {
                PSTimelineItem item = new PSTimelineItem(getContext());
                item.load(ct);
                mLlTimelIneItems.addView(item);
            }
        } else mLlTimeline.setVisibility(View.GONE);
    }

    /**
     * Acts only on requests in status 2 and leaves the protocol view as it is for any other
     * status. Examinations must be non-null. The protocol is visible only with examinations, and
     * its content is set only when Recomendation is non-empty.
     */
    private void fillProtocols() {
        if (mReport.Request.Status == 2L) {
            if (mReport.Examinations.isEmpty()) {
                mProtocolView.setVisibility(View.GONE);
            } else {
                mProtocolView.setVisibility(View.VISIBLE);
            }

            if (mReport.Protocol.Recomendation != null && !mReport.Protocol.Recomendation.isEmpty()) {
                mProtocolView.setProtocol(mReport.Protocol);
            }
        }
    }

    /**
     * A chat message extra takes priority. Without one, the file id extra is used. Registered in
     * onViewCreated and unregistered in onDestroyView.
     */
    private BroadcastReceiver mAttachFileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                PSPubnubMessage message = (PSPubnubMessage) intent.getSerializableExtra(
                        "EXTRA_ATTACHED_PUBNUB_MESSAGE"
                );
                if (message != null) {
                    FragmentRequestRedesign.this.attachFileFromChat(message);
                } else {
                    String guid = intent.getStringExtra(
                            "EXTRA_ATTACHED_FILE_GUID"
                    );
                    FragmentRequestRedesign.this.addFileFromChat(guid);
                }
            }
        }
    };

    /**
     * Removes the attachment named by the deleted-file id extra from the files section.
     */
    private BroadcastReceiver mDeleteFileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String guid = intent.getStringExtra(
                        "EXTRA_DELETED_FILE_GUID"
                );
                deleteFileFromUI(guid, true);
            }
        }
    };

    /**
     * Acts only when isEllipsized is 1. Expanding lifts both limits, 1000 lines and the audio
     * count, whichever block is shown, then scrolls after layout if the block is not fully in
     * view. Collapsing restores the limits and the arrow icon.
     */
    private View.OnClickListener mRequestDataCollapseListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isEllipsized == 1) {
                if (mRequestDataCollapsed) {
                    mTextViewProblemDescription.setMaxLines(1000);
                    mFileManagerAudioRequest.resetMaxCount();
                    mScrollContainer.post(() -> {
                        Rect r = new Rect();
                        mScrollContainer.getDrawingRect(r);
                        int top = mTextViewProblemTitle.getTop();
                        // The block ends at the audio list or at the description, depending on
                        // whether the request is an audio request.
                        int bottom = mReport.Request.IsAudioRequest ? mFileManagerAudioRequest.getBottom() : mTextViewProblemDescription.getBottom();
                        // For example, a visible rect of 0 to 1000 with the title at 200 and the
                        // description ending at 1400 scrolls, because 1000 is not above 1400.
                        if (r.top >= top || r.bottom <= bottom) {
                            Rect accumulatedOffset = new Rect();
                            getDeepChildOffset(mTextViewProblemTitle.getParent(), mTextViewProblemTitle, accumulatedOffset);
                            mScrollContainer.post(() -> mScrollContainer.smoothScrollTo(0, accumulatedOffset.bottom));
                        }
                    });
                    mRequestDataArrow.setImageResource(R.drawable.ic_arrows_bottom);
                    mRequestDataCollapsed = false;
                } else {
                    mFileManagerAudioRequest.setMaxCount(AUDIO_FILES_COLLAPSED_COUNT);
                    mTextViewProblemDescription.setMaxLines(description_max_lines);
                    mRequestDataArrow.setImageResource(R.drawable.ic_arrow_bottom_hid);
                    mRequestDataCollapsed = true;
                }
            }
        }
    };

    /**
     * Highlights the playing recording by its id in the audio request list, in the protocol's
     * manager when it has one, and in the attachments, and clears the highlight on completion.
     * mFileManager must exist.
     */
    public PSAudioBar.PlaybackListener playbackListener = new PSAudioBar.PlaybackListener() {
        @Override
        public void OnStart(String guid) {
            mFileManagerAudioRequest.highlightItem(guid, true);
            if (mProtocolView.getFileManager() != null) {
                mProtocolView.getFileManager().highlightItem(guid, true);
            }
            mFileManager.highlightItem(guid, true);
        }

        @Override
        public void OnComplete(String guid) {
            mFileManagerAudioRequest.highlightItem(guid, false);
            if (mProtocolView.getFileManager() != null) {
                mProtocolView.getFileManager().highlightItem(guid, false);
            }
            mFileManager.highlightItem(guid, false);
        }
    };


    /**
     * Callbacks the host implements. The fragment uses them to open profiles and examinations, to
     * start adding files, to save file and examination changes to the report, and to request the
     * specialization and timeline data that come back through the public methods.
     */
    public interface FragmentRequestValuesListener {

        void OnPatientClick(long patientId);

        void OnDoctorClick(long personId, long specialization);

        void doLockRequest(long id, long tag);

        void addExaminationsToReport(ArrayList<MedicalResearchInfo> mExaminationsList);

        void showDoctorListForConsilium();

        /**
         * Called from loadStatusHistory when the request has a target doctor specialization but no
         * assigned doctor.
         */
        void getDoctorSpecialization(Long doctorSpecialization);

        String setSpecialization(Long targetSpecializationId);

        void onPlusClicked();

        void onExpandableHeaderListener(ArrayList<MedicalResearchInfo> mExaminationsList);

        void addFileToReport(String guid);

        /**
         * Called from loadStatusHistory with the request id.
         */
        void getTimeLine(long mReportId);

        /**
         * Receives each new files manager that initFiles creates.
         */
        void setFileManager(PSFileManager mFileManager);

        void showActivityExamination(MedicalResearchInfo mri, boolean fromFileLoader);

        void sendSms(String phone, PSPickerDialog pickerDialog, PSSmsView psms);
    }
}
