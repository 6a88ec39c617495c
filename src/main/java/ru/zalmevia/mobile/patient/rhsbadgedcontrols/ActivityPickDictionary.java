/*
 * Lets the user pick one entry from a server-provided dictionary and returns it to the caller. The
 * static show methods pack the dictionary type, starting selection, ID filter and flags into
 * intent extras and start the screen with a request code chosen by type. onCreate reads those
 * extras, and loadDictionary issues the request for that type. Each success callback turns the
 * rows into PSTableDictionary entries and passes them to initList, which applies the all-row and
 * the ID filter, fills the RecyclerView and preselects the starting entry. The apply button
 * returns the selection through setResult.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.DrawableRes;
import androidx.annotation.IntDef;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary.DictionaryModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary.EducationDocumentsModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary.EventDailyPeriodModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary.EventTimeShiftModel;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.adapters.RecyclerViewAdapterDictionary;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.DBClass;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.PSTableDictionary;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.interfaces.RHSApiProvider;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.preferences.DividerItemDecoration;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCacheHelper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;

public class ActivityPickDictionary extends AppCompatActivity {

    /**
     * Dictionary types accepted by the show methods and the EXTRA_DICTIONARY_TYPE extra; the
     * values are only compared with each other, both when picking a request code and when picking
     * which request to issue.
     */
    @IntDef({Mode.SPECIALIZATION,Mode.QUALIFICATION,
            Mode.DOCTYPE,Mode.NOTIFICATION,Mode.DAILY_PERIODS,
            Mode.RECEPTION_PLAN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode{
        int SPECIALIZATION = 17;
        int QUALIFICATION = 34;
        int DOCTYPE = 51;
        int NOTIFICATION = 85;
        int DAILY_PERIODS = 68;
        int RECEPTION_PLAN = 102;
    }

    public static final String EXTRA_DICTIONARY_TYPE = "EXTRA_DICTIONARY_TYPE";
    /**
     * With a filter list, true shows only entries whose ids are in the list, while false hides
     * those entries instead.
     */
    private static final String EXTRA_SHOW_ONLY_FILTERED = "EXTRA_SHOW_ONLY_FILTERED";
    /**
     * Adds an extra first row that, when applied, returns result code 1 without data.
     */
    private static final String EXTRA_WITH_ALL_ITEM = "EXTRA_WITH_ALL_ITEM";
    public static final String EXTRA_SELECTED_ITEM_ID = "EXTRA_SELECTED_ITEM_ID";
    public static final String EXTRA_SELECTED_ITEM_NAME = "EXTRA_SELECTED_ITEM_NAME";
    public static final String EXTRA_FILTERED_IDS = "EXTRA_FILTERED_IDS";

    private RHSJavaApi mApi;
    /**
     * Stays -1 when no extras arrive, and loadDictionary then requests nothing.
     */
    private int mType = -1;
    /**
     * Id of the entry to preselect; negative values skip preselection in initList.
     */
    private long mStartItemId = -1;
    /**
     * Set by the adapter's selection listener or by preselection; this is the entry the apply
     * button returns.
     */
    private PSTableDictionary mSelectedItem;
    private ArrayList<Long> mFilteredIDs;
    /**
     * Synthetic "all" row; apply detects that choice by reference comparison, so this same
     * instance must be the one inserted into the list.
     */
    private PSTableDictionary mItemPickAll;
    private boolean mShowOnlyFiltered;
    private boolean mWithAllItem;

    private PSTabBar mActionBar;
    private RecyclerViewAdapterDictionary mRvAdapter;
    private RecyclerView mRecyclerView;
    private PSTabBarItem mApplyButton;

    /**
     * These three are derived in onCreate from the doctor specialization cache key, whatever the
     * requested type; the specialization request uses them to read or refresh its cached table.
     */
    private String cacheKey;
    private String dictionaryTableName;
    private String lastModifiedValue;

    /**
     * Starts the picker without waiting for a result; since only the type is put, onCreate's
     * getLong for the selected id returns 0, so an entry with id 0 is preselected if present.
     */
    public static void showActivity(Context context, int type){
        Intent intent = new Intent(context, ActivityPickDictionary.class);
        intent.putExtra(EXTRA_DICTIONARY_TYPE, type);
        context.startActivity(intent);
    }

    /**
     * The overloads differ only in the filter list and the two flags they forward; each ends in
     * the six-argument showForResult.
     */
    public static void showForResult(Context context, int type, long startItemId){
        showForResult(context, type, startItemId, null, false, false);
    }

    public static void showForResult(Context context, int type, long startItemId,
                                     ArrayList<Long> filteredIDs){
        showForResult(context, type, startItemId, filteredIDs, false, false);
    }

    public static void showForResultWithAllItem(Context context, int type, long startItemId){
        showForResult(context, type, startItemId, null, false, true);
    }

    public static void showForResultOnlyFiltered(Context context, int type, long startItemId,
                                                 ArrayList<Long> filteredIDs){
        showForResult(context, type, startItemId, filteredIDs, true, false);
    }

    /**
     * The context must be an Activity because it is cast to start the screen for a result; a type
     * outside Mode matches no case, so nothing is started.
     */
    public static void showForResult(Context context, int type, long startItemId,
                                     ArrayList<Long> filteredIDs,
                                     boolean showOnlyFiltered, boolean withAllItem){
        Intent intent = new Intent(context, ActivityPickDictionary.class);
        intent.putExtra(EXTRA_DICTIONARY_TYPE, type);
        intent.putExtra(EXTRA_SELECTED_ITEM_ID, startItemId);
        intent.putExtra(EXTRA_FILTERED_IDS, filteredIDs);
        intent.putExtra(EXTRA_SHOW_ONLY_FILTERED, showOnlyFiltered);
        intent.putExtra(EXTRA_WITH_ALL_ITEM, withAllItem);
        // Каждому типу справочника соответствует свой код запроса
        switch (type){
            // Callers match these codes in onActivityResult; for example a Mode.SPECIALIZATION
            // pick comes back under request code 18.
            case Mode.QUALIFICATION:
                ((Activity) context).startActivityForResult(intent, 36);
                break;
            case Mode.SPECIALIZATION:
                ((Activity) context).startActivityForResult(intent, 18);
                break;
            case Mode.DAILY_PERIODS:
                ((Activity) context).startActivityForResult(intent, 28);
                break;
            case Mode.DOCTYPE:
                ((Activity) context).startActivityForResult(intent, 27);
                break;
            case Mode.RECEPTION_PLAN:
                ((Activity) context).startActivityForResult(intent, 30);
                break;
            case Mode.NOTIFICATION:
                ((Activity) context).startActivityForResult(intent, 29);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_dictionary);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The application object must implement RHSApiProvider, or this cast throws
        // ClassCastException.
        mApi = ((RHSApiProvider) getApplicationContext()).getApi(this);

        Bundle e = getIntent().getExtras();
        cacheKey = PSCacheHelper.getDictionaryExistSpecializationKeyForDoctor();
        dictionaryTableName = DBClass.getDictionaryTableNameByKey(cacheKey);
        lastModifiedValue = DBClass.getDictionaryTableLastModifiedByKey(this,cacheKey);

        mItemPickAll = new PSTableDictionary();
        mItemPickAll.fc_title = getString(R.string.activity_spec_pick_item_all);
        // Without extras the type stays -1 and nothing is loaded; with extras, missing keys read
        // as 0, false or null.
        if(e != null){
            mStartItemId = e.getLong(EXTRA_SELECTED_ITEM_ID);
            mType = e.getInt(EXTRA_DICTIONARY_TYPE);
            // Unchecked cast: the extra must hold an ArrayList<Long> or be absent, in which case
            // no filtering is done.
            mFilteredIDs = (ArrayList<Long>) e.getSerializable(EXTRA_FILTERED_IDS);
            mShowOnlyFiltered = e.getBoolean(EXTRA_SHOW_ONLY_FILTERED);
            mWithAllItem = e.getBoolean(EXTRA_WITH_ALL_ITEM);
        }
        // The request starts before the list and apply button are looked up below; initList,
        // reached from its callbacks, uses both of them.
        loadDictionary();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mActionBar = findViewById(R.id.action_bar);
        mActionBar.setActionBarMode(1);
        mRecyclerView = findViewById(R.id.dictionary_rv);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, 1, R.drawable.shape_recyclerview_divider));

        mApplyButton = new PSTabBarItem(this, getString(R.string.list_tabbar_select), R.drawable.ic_checked_tapbar);
        mApplyButton.setOnClickListener( view -> {
            if(mSelectedItem != null){
                // Reference comparison: only the shared all-row instance counts, never another
                // entry with the same title.
                if(mWithAllItem && mSelectedItem == mItemPickAll){
                    // Выбран пункт "все"
                    setResult(1);
                }else{
                    // Returns the entry's title and id, with the id under the same key callers use
                    // to pass the starting id.
                    Intent data = new Intent();
                    data.putExtra(EXTRA_SELECTED_ITEM_NAME, mSelectedItem.fc_title);
                    data.putExtra(EXTRA_SELECTED_ITEM_ID, mSelectedItem.fk_id);
                    setResult(Activity.RESULT_OK, data);
                }
                finish();
            }
        });
        mActionBar.addButton(mApplyButton);

        // The button starts disabled unless a selection already exists; preselection in initList
        // enables it later.
        setApplyEnabled(mSelectedItem != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Up navigation cancels, so the caller gets RESULT_CANCELED with no data.
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Shorthand for a list without icons.
     */
    private void initList(PSTableDictionary[] dictionaryModels){
        initList(dictionaryModels,null);
    }

    /**
     * icons may be null; it goes unchanged to the adapter together with the filtered list and the
     * starting id.
     */
    private void initList(PSTableDictionary[] dictionaryModels, @DrawableRes int[] icons){

        ArrayList<PSTableDictionary> tempArray = new ArrayList<>(Arrays.asList(dictionaryModels));
        ArrayList<PSTableDictionary> array = new ArrayList<>();

        // The all-row is inserted before filtering, so in only-filtered mode it survives only if
        // its fk_id is in the filter list.
        if(mWithAllItem){
            tempArray.add(0,mItemPickAll);
        }
        if(mFilteredIDs != null){
            // Keeps entries whose id is in the filter, in dictionary order: ids 1, 2, 3 with
            // filter [2] give [2].
            if(mShowOnlyFiltered){
                for(int i = 0; i < tempArray.size();i ++){
                    for(int j = 0; j < mFilteredIDs.size(); j++){
                        if(tempArray.get(i).fk_id == mFilteredIDs.get(j)){
                            array.add(tempArray.get(i));
                            break;
                        }
                    }
                }
            }else{
                // Removes every entry with a filtered id: ids 1, 2, 3 with filter [2] give [1, 3].
                for(int i = 0; i < mFilteredIDs.size(); i++){
                    for(int j = 0; j < tempArray.size(); j++){
                        if(tempArray.get(j).fk_id == mFilteredIDs.get(i)){
                            tempArray.remove(j);
                            // Steps back so the element shifted into position j by the removal is
                            // checked too.
                            j--;
                        }
                    }
                }
                array.addAll(tempArray);
            }
        }else{
            array.addAll(tempArray);
        }

        mRvAdapter = new RecyclerViewAdapterDictionary(this, array, icons, mStartItemId);
        // A null selection only disables the apply button; mSelectedItem keeps its last value.
        mRvAdapter.setSelectionListener((itemID) -> {
            if(itemID == null){
                setApplyEnabled(false);
            }else{
                mSelectedItem = itemID;
                setApplyEnabled(true);
            }
        });
        mRecyclerView.setAdapter(mRvAdapter);

        // Preselects the first entry whose id matches the starting id and enables apply; if
        // filtering removed that entry, nothing is selected.
        if(mStartItemId >= 0){
            for(PSTableDictionary item : array){
                if(item.fk_id == mStartItemId){
                    mSelectedItem = item;
                    setApplyEnabled(true);
                    break;
                }
            }
        }
    }

    private void loadDictionary(){
        // Nothing loads for a negative type or when no API object was obtained; the list then
        // stays empty.
        if(mType > -1){
            if(mApi == null)
                return;
            switch (mType){
                case Mode.QUALIFICATION:
                    getSupportActionBar().setTitle(R.string.fragment_user_profile_qualification);
                    // Each case sets the toolbar title and then requests its dictionary; a failure
                    // shows the server's error message in a dialog and initList is never called.
                    mApi.Dictionary().Qualifications(new OnRequestCollectionComplete<DictionaryModel>() {
                        @Override
                        public void OnSuccess(RHSResponseObject response, ArrayList<DictionaryModel> data) {
                            super.OnSuccess(response, data);
                            PSTableDictionary[] table = PSCacheHelper.convertTableFromModel(data);
                            initList(table);
                        }

                        @Override
                        public void OnFail(RHSResponseObject response, String errorMessage) {
                            super.OnFail(response, errorMessage);
                            PSDialogUtils.doShowErrorFromResult(ActivityPickDictionary.this, errorMessage);
                        }
                    });
                    break;
                case Mode.SPECIALIZATION:
                    getSupportActionBar().setTitle(R.string.fragment_user_profile_specialization);
                    mApi.Dictionary().Specializations(new OnRequestCollectionComplete<DictionaryModel>() {
                        @Override
                        public void OnSuccess(RHSResponseObject response, ArrayList<DictionaryModel> data) {
                            // A 304 code means the server copy is unchanged, so the locally cached
                            // table is shown; any other success stores the new last-modified
                            // header and caches the fresh rows before showing them.
                            if (response.code == 304){
                                PSTableDictionary[] table = PSCacheHelper.getDictionaryTable(ActivityPickDictionary.this,
                                        dictionaryTableName);
                                initList(table);
                            }else{
                                String newModified = response.urlConnection.getHeaderField("last-modified");
                                DBClass.setDictionaryTableLastModifiedByKey(ActivityPickDictionary.this, cacheKey, newModified);
                                PSTableDictionary[] table = PSCacheHelper.putDictionaryTable(ActivityPickDictionary.this,
                                        dictionaryTableName, data);
                                initList(table);
                            }
                        }

                        @Override
                        public void OnFail(RHSResponseObject response, String errorMessage) {
                            super.OnFail(response, errorMessage);
                            PSDialogUtils.doShowErrorFromResult(ActivityPickDictionary.this, errorMessage);
                        }
                    });
                    break;
                case Mode.DAILY_PERIODS:
                    getSupportActionBar().setTitle(R.string.event_label_fold);
                    mApi.Dictionary().EventDailyPeriods(new OnRequestCollectionComplete<EventDailyPeriodModel>() {
                        @Override
                        public void OnSuccess(RHSResponseObject response, ArrayList<EventDailyPeriodModel> data) {
                            super.OnSuccess(response, data);
                            // A first row with the single-event title and a count of 0 is
                            // prepended to the server rows before conversion.
                            EventDailyPeriodModel item = new EventDailyPeriodModel();
                            item.Title = getResources().getString(R.string.event_fold_single_title);
                            item.Count = 0;
                            data.add(0,item);
                            PSTableDictionary[] table = PSCacheHelper.convertTableFromModel(data);
                            initList(table);
                        }

                        @Override
                        public void OnFail(RHSResponseObject response, String errorMessage) {
                            super.OnFail(response, errorMessage);
                            PSDialogUtils.doShowErrorFromResult(ActivityPickDictionary.this, errorMessage);
                        }
                    });
                    break;
                case Mode.DOCTYPE:
                    getSupportActionBar().setTitle(R.string.document_type);
                    mApi.Dictionary().EducationDocuments(new OnRequestCollectionComplete<EducationDocumentsModel>() {
                        @Override
                        public void OnSuccess(RHSResponseObject response, ArrayList<EducationDocumentsModel> data) {
                            super.OnSuccess(response, data);
                            PSTableDictionary[] table = PSCacheHelper.convertTableFromModel(data);
                            initList(table);
                        }

                        @Override
                        public void OnFail(RHSResponseObject response, String errorMessage) {
                            super.OnFail(response, errorMessage);
                            PSDialogUtils.doShowErrorFromResult(ActivityPickDictionary.this, errorMessage);
                        }
                    });
                    break;
                case Mode.NOTIFICATION:
                    getSupportActionBar().setTitle(R.string.event_label_notification_time);
                    mApi.Dictionary().EventTimeShift(new OnRequestCollectionComplete<EventTimeShiftModel>() {
                        @Override
                        public void OnSuccess(RHSResponseObject response, ArrayList<EventTimeShiftModel> data) {
                            super.OnSuccess(response, data);
                            PSTableDictionary[] table = PSCacheHelper.convertTableFromModel(data);
                            // Only the first converted row is offered to the user.
                            PSTableDictionary[] newTable = new PSTableDictionary[1];
                            newTable[0] = table[0];
                            initList(newTable);
                        }

                        @Override
                        public void OnFail(RHSResponseObject response, String errorMessage) {
                            super.OnFail(response, errorMessage);
                            PSDialogUtils.doShowErrorFromResult(ActivityPickDictionary.this, errorMessage);
                        }
                    });
                    break;
                case Mode.RECEPTION_PLAN:
                    getSupportActionBar().setTitle(R.string.event_label_plan);
                    mApi.Dictionary().ReceptionPlan(new OnRequestCollectionComplete<DictionaryModel>() {
                        @Override
                        public void OnSuccess(RHSResponseObject response, ArrayList<DictionaryModel> data) {
                            super.OnSuccess(response, data);
                            // Prepends a "not selected" row and passes four icons to the adapter
                            // alongside the rows.
                            DictionaryModel item = new DictionaryModel();
                            item.Title = getResources().getString(R.string.reception_plan_not_selected);
                            data.add(0,item);
                            PSTableDictionary[] table = PSCacheHelper.convertTableFromModel(data);
                            int[] icons = { R.drawable.ic_eat, R.drawable.ic_eat_before,
                                            R.drawable.ic_eat_after, R.drawable.ic_eat_in};
                            initList(table, icons);
                        }

                        @Override
                        public void OnFail(RHSResponseObject response, String errorMessage) {
                            super.OnFail(response, errorMessage);
                            PSDialogUtils.doShowErrorFromResult(ActivityPickDictionary.this, errorMessage);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * mApplyButton must already exist; onCreate creates it before the first call here.
     */
    private void setApplyEnabled(boolean enabled){
        if(enabled){
            mApplyButton.enable();
        }else{
            mApplyButton.disable();
        }
    }

}
