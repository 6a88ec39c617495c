/*
 * Lists the patient's examinations fetched from the server, lets the caller pick some to take
 * back, and lets the user delete them or start a new recording through the Bluetooth device list.
 * Callers start it through showActivityForResult, whose extras choose between selection mode, with
 * a Select button that returns the chosen items, and browse mode, with a Delete button that
 * toggles a delete mode. onResume reloads both the list and the anketa status each time the screen
 * is shown. mSelectedResearches is shared state: it is filled from the intent and by
 * ExaminationSelectionListener, read by the Select and Delete actions, and emptied when delete
 * mode ends. initRecycler rebuilds the row wrappers on each load and marks again the rows still
 * selected, while results from child screens come back through onActivityResult.
 */
package ru.zalmevia.mobile.patient.ktg;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.zalmevia.mobile.patient.BaseActivity;
import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.adapters.list.RecyclerViewAdapterExaminationList;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaSurveyModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearchInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.MedicalCard.MedicalCard;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSFileLoaderResearchItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBar;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBarItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.SelectableModelWrapper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;

import timber.log.Timber;

public class ActivityExaminationList extends BaseActivity {

    private static final String TAG = "ActivityExaminationList";
    /**
     * Milliseconds the Add and Select buttons stay disabled after a tap, passed to postDelayed so
     * a quick second tap is ignored.
     */
    private static final long ADD_BUTTON_CLICK_DELAY = 600L;
    private RecyclerView mExaminationRecycler;
    private RecyclerViewAdapterExaminationList mAdapter;
    private PSTabBar mTabBar;
    private PSTabBarItem mSelectButton;
    private PSTabBarItem mDeleteButton;
    private PSTabBarItem mAddClearButton;

    /**
     * Created lazily by their getters and cached, so swapping the Add/Clear button between modes
     * reuses the same listener instances.
     */
    private View.OnClickListener mAddAction;
    private View.OnClickListener mClearAction;
    private View.OnClickListener mSelectAction;

    private static final String EXTRA_CONSULTATION_ID = "EXTRA_CONSULTATION_ID";
    public static final String IS_SHOW_TO_PICK_EXAMINATION_FROM_REQUEST = "IS_SHOW_TO_PICK_EXAMINATION_FROM_REQUEST";
    private static final String EXAMINATION_SELECTED_LIST = "EXAMINATION_SELECTED_LIST";
    private static final String EXAMINATION_SELECTION_MODE = "EXAMINATION_SELECTION_MODE";
    /**
     * Consultation to attach new recordings to. 0 means none, and openAnketa then opens the device
     * list without a result unless pick mode is on.
     */
    private long mConsultationId;
    private boolean mIsSelectionMode;
    /**
     * Researches currently chosen. In selection mode it starts with the list passed in the intent.
     * In browse mode it holds the rows marked for deletion and is emptied whenever selectable mode
     * is switched off.
     */
    private Set<MedicalResearchInfo> mSelectedResearches;

    /**
     * Set to true by each deleteSelectedFiles call and cleared by the first failure, so only one
     * error dialog appears per batch.
     */
    private boolean mIsShowErrorMessage;

    /**
     * Result of the answer scan in loadAnketa: 0 until a scan sets it, otherwise 1, 2 or 3.
     */
    private int mAnketaStatus = 0;
    /**
     * False until loadAnketa succeeds. While it is false, openAnketa reloads instead of going on.
     */
    private boolean mIsAnketaLoaded;
    /**
     * True while delete mode is on in browse mode. initRecycler reads it so rows rebuilt by a
     * reload stay selectable.
     */
    private boolean mIsDeleteMode;

    /**
     * 0 means the id has not been fetched yet, and getAnketaStatus then asks for the medical card
     * first.
     */
    private long mUserAnketaId;
    private View mViewNoExaminations;

    private boolean mIsShowToPickExaminationFromRequest;
    private ArrayList<MedicalResearchInfo> mResearches;
    /**
     * Examination whose preview waits for the storage permission. It is cleared once the preview
     * opens.
     */
    private MedicalResearchInfo mCurrentInfo;
    /**
     * Wrappers shown by the adapter, replaced on every successful load. Positions in this list are
     * the adapter positions.
     */
    private List<SelectableModelWrapper<MedicalResearchInfo>> mResearchItems;

    /**
     * Sets the values the fields would default to anyway. onCreate replaces the first two from the
     * intent.
     */
    public ActivityExaminationList() {
        mConsultationId = 0;
        mIsSelectionMode = false;
        mAnketaStatus = 0;
    }

    /**
     * The context must be an Activity, since it is cast. Opens browse mode with no preselected
     * items and no consultation, still through startActivityForResult, so the caller receives any
     * result under request code 8.
     */
    public static void showActivity(Context context) {
        Activity activity = (Activity) context;
        showActivityForResult(activity, new ArrayList<>(), false, false);
    }

    /**
     * Same as the five-argument form with consultation id 0.
     */
    public static void showActivityForResult(Activity activity, ArrayList<MedicalResearchInfo> requests, boolean canSelect, boolean isPickFromResearch) {
        showActivityForResult(activity, requests, 0L, canSelect, isPickFromResearch);
    }

    /**
     * Packs every launch option into extras that onCreate reads back. The list is put on every
     * launch, so onCreate adds it to the selected set with no null check. This screen's
     * onActivityResult checks the same request code 8 for results coming back.
     */
    public static void showActivityForResult(Activity activity, ArrayList<MedicalResearchInfo> examinations, long consultationId, boolean canSelect, boolean isPickFromResearch) {
        final Intent intent = new Intent(activity, ActivityExaminationList.class);
        intent.putExtra(EXTRA_CONSULTATION_ID, consultationId);
        intent.putExtra(EXAMINATION_SELECTION_MODE, canSelect);
        intent.putExtra(IS_SHOW_TO_PICK_EXAMINATION_FROM_REQUEST, isPickFromResearch);
        intent.putParcelableArrayListExtra(EXAMINATION_SELECTED_LIST, examinations);
        activity.startActivityForResult(intent, 8);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examination_list);
        setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.emk_examinations);

        mConsultationId = getIntent().getLongExtra(EXTRA_CONSULTATION_ID, 0L);
        mIsSelectionMode = getIntent().getBooleanExtra(EXAMINATION_SELECTION_MODE, false);
        // The assignment inside the condition stores the pick flag and tests it at once. In pick
        // mode the device list opens immediately. With no Bluetooth adapter the screen shows a
        // toast and closes instead.
        if (mIsShowToPickExaminationFromRequest = getIntent().getBooleanExtra(IS_SHOW_TO_PICK_EXAMINATION_FROM_REQUEST, false)) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                Toast.makeText(this, getString(R.string.bluetooth), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                ActivityBluetoothDeviceList.showActivityForResult(this, mConsultationId, true);
            }
        }

        mTabBar = (PSTabBar) findViewById(R.id.tab_bar);
        mTabBar.setBarMode(PSTabBar.BarMode.tbmActionBar);
        mViewNoExaminations = findViewById(R.id.textViewNoExaminations);

        mSelectedResearches = new HashSet<>();
        // Selection mode gets a Select button, disabled and dimmed until something is selected.
        // Browse mode gets a hidden Delete button that loadExaminations shows once rows exist.
        // Only one of mSelectButton and mDeleteButton is created, so code touching either first
        // checks mIsSelectionMode.
        if (mIsSelectionMode) {
            mSelectButton = new PSTabBarItem(this, getString(R.string.activity_request_list_tabbar_select), R.drawable.ic_checked_tapbar);
            mSelectButton.setOnClickListener(getSelectAction());
            mTabBar.addButton(mSelectButton);
            mSelectButton.setEnabled(false);
            mSelectButton.setAlpha(0.5f);
            ArrayList<MedicalResearchInfo> intentExaminations = getIntent().getParcelableArrayListExtra(EXAMINATION_SELECTED_LIST);
            mSelectedResearches.addAll(intentExaminations);
        } else {
            mDeleteButton = new PSTabBarItem(this, getString(R.string.activity_files_delete), R.drawable.ic_delete_tapbar);
            mTabBar.addButton(mDeleteButton);
            mTabBar.hideButton(mDeleteButton);
        }

        mAddClearButton = new PSTabBarItem(this, getString(R.string.activity_files_add), R.drawable.ic_add_tapbar);
        mAddClearButton.setOnClickListener(getAddAction());
        mTabBar.addButton(mAddClearButton);

        // Installs the Delete button's listener that enters delete mode. It is skipped in
        // selection mode because mDeleteButton is null there.
        if (!mIsSelectionMode) {
            setDeleteEnabled(false);
        }

        // Asks up front with the same request code as the preview path. mCurrentInfo is null here,
        // so a grant at this point opens nothing.
        if (!doesHasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            doCheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1278);
        }
    }

    /**
     * Runs on first show and after each return from a child screen, so the list and the anketa
     * status are refreshed every time. Passing false keeps fetch errors silent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadExaminations();
        getAnketaStatus(false);
    }

    /**
     * Resets the status and the loaded flag before fetching, so openAnketa waits for fresh data.
     * While the anketa id is still unknown, the medical card is fetched first to learn it, and
     * loadAnketa runs after that. Errors are shown only when the user asked to open the anketa.
     */
    private void getAnketaStatus(boolean openAnketa) {
        mAnketaStatus = 0;
        mIsAnketaLoaded = false;
        RHSJavaApi api = CifromedAPI.getInstance(this);
        if (mUserAnketaId == 0) {
            api.MedicalCard().GetMedicalCardForPatient(new OnRequestEntityComplete<MedicalCard>() {

                @Override
                public void OnStart(RHSResponseObject response, AsyncTaskBase task) {
                }

                @Override
                public void OnSuccess(RHSResponseObject response, MedicalCard item) {
                    super.OnSuccess(response, item);
                    mUserAnketaId = item.Anketa.userAnketaId;
                    loadAnketa(openAnketa);
                }

                @Override
                public void OnFail(RHSResponseObject response, String error) {
                    super.OnFail(response, error);
                    if (openAnketa) {
                        PSDialogUtils.doShowErrorFromResult(ActivityExaminationList.this, error);
                    }
                }
            });
        } else {
            loadAnketa(openAnketa);
        }
    }

    /**
     * Fetches the user's anketa answers and derives mAnketaStatus from them. It then sets the
     * loaded flag and, if asked, resumes openAnketa.
     */
    private void loadAnketa(boolean openAnketa) {
        CifromedAPI.getInstance(this).Anketa().GetUserAnketa(mUserAnketaId, new OnRequestCollectionComplete<AnketaSurveyModel>() {
            @Override
            public void OnStart(RHSResponseObject response, AsyncTaskBase task) {

            }

            @Override
            public void OnSuccess(RHSResponseObject response, ArrayList<AnketaSurveyModel> items) {
                super.OnSuccess(response, items);
                // Id of the PREGNANCY question, used to find its child questions. If there is no
                // such question it stays 0, so questions whose parentId is 0 count as its
                // children.
                long parentId = 0;
                for (AnketaSurveyModel question : items) {
                    if (question.Question.key.equals("PREGNANCY")) {
                        parentId = question.Question.id;
                        break;
                    }
                }
                // The result depends on list order. A false or empty PREGNANCY answer sets 2, and
                // an empty child answer can no longer change it. An empty child sets 1, and a
                // later true PREGNANCY answer keeps it at 1. Example: true then an empty child
                // gives 3 then 1. An empty child then true gives 1. If the list is empty, the
                // status stays 0.
                for (AnketaSurveyModel question : items) {
                    if (question.Question.key.equals("PREGNANCY")) {
                        String value = question.Answer.value;
                        // True only for a non-empty boolean answer that Boolean.valueOf reads as
                        // true, which ignores case. "TRUE" gives true, while "yes" or a
                        // non-boolean answer gives false and so status 2.
                        boolean pregnancyStatus = (!value.isEmpty() && question.Answer.isBoolean) && Boolean.valueOf(value);
                        if (pregnancyStatus) {
                            if (mAnketaStatus != 1) {
                                mAnketaStatus = 3;
                            }
                            continue;
                        } else {
                            mAnketaStatus = 2;
                        }
                    } else {
                        if (question.Question.parentId == parentId) {
                            if (question.Answer.value.isEmpty() && mAnketaStatus != 2) {
                                mAnketaStatus = 1;
                            }
                        }
                    }
                }
                // Once a status has been loaded, openAnketa goes on to the device list whatever
                // its value.
                mIsAnketaLoaded = true;
                if (openAnketa) {
                    openAnketa();
                }
            }

            @Override
            public void OnFail(RHSResponseObject response, String error) {
                // The loaded flag stays false here, so a later Add tap tries the fetch again.
                super.OnFail(response, error);
                if (openAnketa) {
                    PSDialogUtils.doShowErrorFromResult(ActivityExaminationList.this, error);
                }
            }
        });
    }

    /**
     * Reloads all examinations. On success the list is rebuilt from scratch, and in browse mode
     * the Delete button is shown once there are rows. On failure the error is shown, and the empty
     * view appears only if no rows were shown before, so a failed refresh keeps the old rows.
     */
    private void loadExaminations() {
        CifromedAPI.getInstance(this).Examination().GetExaminations(new OnRequestCollectionComplete<MedicalResearchInfo>() {
            @Override
            public void OnSuccess(RHSResponseObject response, ArrayList<MedicalResearchInfo> items) {
                super.OnSuccess(response, items);
                mResearches = items;
                initRecycler(mResearches);
                if (!items.isEmpty()) {
                    if (!mIsSelectionMode) {
                        mTabBar.showButton(mDeleteButton);
                    }
                    mViewNoExaminations.setVisibility(View.GONE);
                } else {
                    mViewNoExaminations.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void OnFail(RHSResponseObject response, String error) {
                super.OnFail(response, error);
                PSDialogUtils.doShowErrorFromResult(ActivityExaminationList.this, error);
                if (mResearchItems == null || mResearchItems.isEmpty()) {
                    mViewNoExaminations.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Sorts the fetched list in place, which also reorders mResearches because it is the same
     * list, then wraps a copy. Rows start selectable in selection mode or while delete mode is on.
     */
    private void initRecycler(ArrayList<MedicalResearchInfo> items) {
        Collections.sort(items, compareById());
        ArrayList<MedicalResearchInfo> list = new ArrayList<>(items);

        ExaminationSelectionListener selectionListener = new ExaminationSelectionListener();
        mResearchItems = SelectableModelWrapper.wrapModelList(list, mIsSelectionMode || mIsDeleteMode, selectionListener);

        // Marks again every research already in the selected set by matching its Id against the
        // new wrappers, because each load brings new objects. A selected research with no matching
        // row stays in the set.
        for (MedicalResearchInfo selectedResearch : mSelectedResearches) {
            for (SelectableModelWrapper<MedicalResearchInfo> item : mResearchItems) {
                if (item.getModel().Id == selectedResearch.Id) {
                    item.setIsSelectableMode(true);
                    item.setIsSelected(true);
                    break;
                }
            }
        }

        mExaminationRecycler = (RecyclerView) this.findViewById(R.id.examination_rv);

        // Selection mode uses the Selectable row type. Browse mode uses Default, even during
        // delete mode.
        PSFileLoaderResearchItem.ResearchItemType researchItemType = mIsSelectionMode ? PSFileLoaderResearchItem.ResearchItemType.Selectable : PSFileLoaderResearchItem.ResearchItemType.Default;
        mAdapter = new RecyclerViewAdapterExaminationList(this, mResearchItems, researchItemType, new PSFileLoaderResearchItem.OnPreviewClickListener() {
            @Override
            public void onPreviewClick(MedicalResearchInfo examinationInfo) {
                // Without the storage permission, the preview is remembered and opened from
                // onPermissionResult after a grant.
                if (doesHasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityExamination.showActivity(ActivityExaminationList.this, examinationInfo, true);
                } else {
                    mCurrentInfo = examinationInfo;
                    doCheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1278);
                }
            }
        });
        mExaminationRecycler.setAdapter(mAdapter);

        // Passes false to the adapter when something is already selected and true otherwise.
        // ExaminationSelectionListener applies the same rule on each change.
        if (mIsSelectionMode) {
            if (mSelectedResearches.size() > 0) {
                mAdapter.setSelectionEnabled(false);
            } else {
                mAdapter.setSelectionEnabled(true);
            }
        }
    }

    @Override
    protected void onPermissionResult(int requestCode, boolean result) {
        super.onPermissionResult(requestCode, result);
        // Opens a pending preview only once. Clearing mCurrentInfo first means a later grant with
        // the same code opens nothing.
        if (requestCode == 1278 && result) {
            if (mCurrentInfo != null) {
                MedicalResearchInfo examinationInfo = mCurrentInfo;
                mCurrentInfo = null;
                ActivityExamination.showActivity(this, examinationInfo, true);
            }
        }
    }

    /**
     * Orders by Id from highest to lowest, because rhs is compared with lhs. Ids 3, 7, 5 become 7,
     * 5, 3.
     */
    private Comparator<MedicalResearchInfo> compareById() {
        return new Comparator<MedicalResearchInfo>() {
            @Override
            public int compare(MedicalResearchInfo lhs, MedicalResearchInfo rhs) {
                return Long.valueOf(rhs.Id).compareTo(lhs.Id);
            }
        };
    }

    /**
     * Switches browse mode between delete mode and normal mode. The Delete listener, the Add/Clear
     * button's icon, title and listener, row selectability and the screen title all change
     * together. Call it only in browse mode, where mDeleteButton exists.
     */
    private void setDeleteEnabled(boolean isEnabled) {
        mIsDeleteMode = isEnabled;
        if (isEnabled) {
            mDeleteButton.disable();
            mDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving delete mode clears the selected set. Posting it makes it run after
                    // deleteSelectedFiles has already sent a request for each selected item.
                    mDeleteButton.post(new Runnable() {
                        @Override
                        public void run() {
                            setDeleteEnabled(false);
                        }
                    });
                    deleteSelectedFiles();
                }
            });
            mAddClearButton.setIcon(R.drawable.ic_clear_tapbar);
            mAddClearButton.setTitle(getString(R.string.activity_files_cancel));
            mAddClearButton.setOnClickListener(getClearAction());
            setIsSelectedMode(true);
            getSupportActionBar().setTitle(R.string.medical_card_activity_files_delete);
        } else {
            mDeleteButton.enable();
            mDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDeleteEnabled(true);
                }
            });
            mAddClearButton.setIcon(R.drawable.ic_add_tapbar);
            mAddClearButton.setTitle(getString(R.string.activity_files_add));
            mAddClearButton.setOnClickListener(getAddAction());
            setIsSelectedMode(false);
            getSupportActionBar().setTitle(R.string.examinations);
        }
    }

    private void setIsSelectedMode(boolean isSelectedMode) {
        if (mResearchItems != null) {
            for (SelectableModelWrapper<MedicalResearchInfo> fileWrapper : mResearchItems) {
                fileWrapper.setIsSelectableMode(isSelectedMode);
            }
        }
        if (!isSelectedMode) {
            mSelectedResearches.clear();
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends one delete request per selected research. Each success removes its own row, so rows
     * vanish as replies arrive, and a failed delete leaves its row in place.
     */
    private void deleteSelectedFiles() {
        mIsShowErrorMessage = true;
        RHSJavaApi api = CifromedAPI.getInstance(this);
        for (final MedicalResearchInfo researchInfo : mSelectedResearches) {
            api.Examination().DeleteExamination(researchInfo.Id, new OnRequestComplete() {
                @Override
                public void OnStart(RHSResponseObject response, AsyncTaskBase task) {
                }

                @Override
                public void OnSuccess(RHSResponseObject response) {
                    super.OnSuccess(response);
                    mSelectedResearches.remove(researchInfo);
                    removeFromAdapter(researchInfo);
                }

                @Override
                public void OnFail(RHSResponseObject response, String error) {
                    super.OnFail(response, error);
                    if (mIsShowErrorMessage) {
                        PSDialogUtils.doShowErrorFromResult(ActivityExaminationList.this, error);
                    }
                    mIsShowErrorMessage = false;
                }
            });
        }

    }

    private void removeFromAdapter(MedicalResearchInfo researchInfo) {
        int index = 0;
        for (SelectableModelWrapper<MedicalResearchInfo> researchItem : mResearchItems) {
            // Matches by Id, because a reload may have replaced the wrapper's object with a
            // copy. Returning right after remove stops the for-each before it would go on over
            // the changed list. index is the adapter position being removed.
            if (researchItem.getModel().Id == researchInfo.Id) {
                mResearchItems.remove(researchItem);
                mAdapter.notifyItemRemoved(index);
                // Removing the last row shows the empty view and hides the Delete button.
                if (mResearchItems.isEmpty()) {
                    mViewNoExaminations.setVisibility(View.VISIBLE);
                    mTabBar.hideButton(mDeleteButton);
                }
                return;
            }
            index++;
        }
    }

    /**
     * Returns the chosen researches to the caller as an array under EXTRA_REQUEST_LIST, with
     * EXTRA_REQUEST_EXAMINATION set to true, and closes the screen. The button is disabled for
     * ADD_BUTTON_CLICK_DELAY so a second tap is ignored while the screen closes.
     */
    private View.OnClickListener getSelectAction() {
        if (mSelectAction == null) {
            mSelectAction = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    mSelectButton.setEnabled(false);
                    mSelectButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSelectButton.setEnabled(true);
                        }
                    }, ADD_BUTTON_CLICK_DELAY);
                    Intent data = new Intent();
                    data.putExtra("EXTRA_REQUEST_EXAMINATION", true);
                    data.putExtra("EXTRA_REQUEST_LIST", mSelectedResearches.toArray(new MedicalResearchInfo[mSelectedResearches.size()]));
                    setResult(RESULT_OK, data);
                    finish();
                }
            };
        }
        return mSelectAction;
    }

    /**
     * Used in both modes. In browse mode it is swapped for the Clear action while delete mode is
     * on.
     */
    private View.OnClickListener getAddAction() {
        if (mAddAction == null) {
            mAddAction = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAnketa();
                }
            };
        }
        return mAddAction;
    }

    /**
     * Starts recording a new examination after checks in order. The screen must not be closing,
     * the device must have Bluetooth, and the anketa must be loaded. If it is not loaded, it is
     * loaded and this method runs again from loadAnketa.
     */
    private void openAnketa() {
        if (!this.isFinishing()) {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null || bluetoothManager.getAdapter() == null) {
                PSDialogUtils.doShowErrorFromResult(this, this.getString(R.string.bluetooth_module_required_error));
            } else if (!mIsAnketaLoaded) {
                getAnketaStatus(true);
            } else {
                mAddClearButton.setEnabled(false);
                mAddClearButton.postDelayed(() -> mAddClearButton.setEnabled(true), ADD_BUTTON_CLICK_DELAY);
                // The device list is opened for a result when picking or when a consultation is
                // set, and as a plain screen otherwise.
                if (mIsShowToPickExaminationFromRequest || mConsultationId != 0) {
                    ActivityBluetoothDeviceList.showActivityForResult(this, mConsultationId, true);
                } else {
                    ActivityBluetoothDeviceList.showActivity(this);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_CANCELED result from any child screen closes this one, whatever the request
        // code.
        if (resultCode == RESULT_CANCELED) {
            finish();
        }

        // A result under request code 8 whose data has EXTRAS_IS_EXAMINATION set to true is passed
        // up unchanged as this screen's own result.
        if (requestCode == 8 && data != null) {
            if (data.getBooleanExtra("EXTRAS_IS_EXAMINATION", false)) {
                Timber.d("setResult ok");
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * Leaves delete mode without deleting anything. setIsSelectedMode then clears the selected
     * set.
     */
    private View.OnClickListener getClearAction() {
        if (mClearAction == null) {
            mClearAction = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDeleteEnabled(false);
                }
            };
        }
        return mClearAction;
    }

    /**
     * Receives selection changes from every row wrapper and keeps mSelectedResearches, the row and
     * the Select or Delete button in step.
     */
    public class ExaminationSelectionListener implements SelectableModelWrapper.SelectionListener<MedicalResearchInfo> {

        @Override
        public void OnSelectionChanged(SelectableModelWrapper<MedicalResearchInfo> medicalResearchInfoSelectableModelWrapper, boolean isSelected) {
            if (isSelected) {
                mSelectedResearches.add(medicalResearchInfoSelectableModelWrapper.getModel());
                // In selection mode the adapter is told false once an item is chosen, and true
                // again when one is unselected.
                if (mIsSelectionMode) {
                    mAdapter.setSelectionEnabled(false);
                }
            } else {
                if (mIsSelectionMode) {
                    mAdapter.setSelectionEnabled(true);
                }
                // Removes by Id rather than by the set's own equality. An entry read from the
                // intent is therefore removed even when it is a different object from the
                // wrapper's model. Entries with other Ids are printed to standard output.
                Iterator iterator = mSelectedResearches.iterator();
                while (iterator.hasNext()) {
                    MedicalResearchInfo info = (MedicalResearchInfo) iterator.next();
                    if (info.Id == medicalResearchInfoSelectableModelWrapper.getModel().Id) {
                        iterator.remove();
                    } else {
                        System.out.println(info);
                    }
                }
            }
            // Stores the new state on the wrapper before the row is redrawn. If indexOf does not
            // find the wrapper, no row is redrawn.
            medicalResearchInfoSelectableModelWrapper.setIsSelected(isSelected);

            int index = mResearchItems.indexOf(medicalResearchInfoSelectableModelWrapper);

            if (index >= 0) {
                mAdapter.notifyItemChanged(index);
            }

            // The button for the current mode is enabled at full opacity only while something is
            // selected. An empty selection disables it at half opacity.
            if (mIsSelectionMode) {
                if (mSelectedResearches.isEmpty()) {
                    mSelectButton.setEnabled(false);
                    mSelectButton.setAlpha(0.5f);
                } else {
                    mSelectButton.setEnabled(true);
                    mSelectButton.setAlpha(1f);
                }
            } else {
                if (mSelectedResearches.isEmpty()) {
                    mDeleteButton.setEnabled(false);
                    mDeleteButton.setAlpha(0.5f);
                } else {
                    mDeleteButton.setEnabled(true);
                    mDeleteButton.setAlpha(1f);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // The toolbar's up arrow closes the screen, and the item is still passed to the
        // superclass.
        if (itemId == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
