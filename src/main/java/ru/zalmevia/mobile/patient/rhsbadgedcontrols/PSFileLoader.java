/*
 * Displays and manages attached files in one inflated layout, split into three groups: audio
 * records, common files (with video records placed after an archive label) and medical researches.
 * Callers call initialize first to supply the HTTP client and API, then either load existing files
 * from FileInfo lists or add new ones. Each item is created by a FileLoadingManager or by addFile,
 * registered in mFiles and in one per-kind list, and inserted into the matching container. Edit
 * mode and selection mode are tracked per group and pushed down to the items; selecting any item
 * turns selection mode on, which enables bulk deletion through the API. Recording goes through a
 * permission check, an optional question dialog and PSAudioRecordDialog, whose callbacks return to
 * this view, while a static counter tracks requests started through AudioRecordEvent listeners.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSControllers.FileController;
import ru.zalmevia.mobile.patient.api.RHSEnums.FileCategory;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSFileResponseObject;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PSPubnubMessage;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearchInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.File.FileInfo;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils;

/**
 * Компонент загрузчика файлов
 */
public class PSFileLoader extends LinearLayout implements PSAudioRecordDialog.AudioRecorderEvent {

    /**
     * Колбеки для записи аудио.
     */
    public static abstract class AudioRecordEvent {
        /**
         * Subclasses receive results through these three hooks; the package-private listener below
         * turns request callbacks into onSuccess or onUploadFail and keeps loadingCounter in step.
         */
        public abstract void onSuccess(PSFileLoaderRecordItem item);

        public abstract void onUploadFail(RHSResponseObject result, String errorData);

        public abstract void onRecordFail(IOException e);

        /**
         * One listener per AudioRecordEvent instance, shared by every record item created with it.
         * OnStart increments the static loadingCounter and each OnSuccess or OnFail decrements it,
         * so two started requests with one finished leave the counter at 1 and isDownloading true.
         */
        private OnRequestEntityComplete<PSFileLoaderItem> mLoadingEventListener = new OnRequestEntityComplete<PSFileLoaderItem>() {
            @Override
            public void OnSuccess(RHSResponseObject result, PSFileLoaderItem entity) {
                super.OnSuccess(result, entity);
                // The cast requires the entity to be a PSFileLoaderRecordItem; any other item type
                // would throw ClassCastException here.
                onSuccess((PSFileLoaderRecordItem) entity);
                loadingCounter.decrementAndGet();
            }

            @Override
            public void OnFail(RHSResponseObject result, String errorData) {
                super.OnFail(result, errorData);
                onUploadFail(result, errorData);
                loadingCounter.decrementAndGet();
            }

            @Override
            public void OnStart(RHSResponseObject result, AsyncTaskBase task) {
                loadingCounter.incrementAndGet();
            }
        };

        /**
         * Handed to record items by onRecordedDone and by the audio loading manager.
         */
        OnRequestEntityComplete<PSFileLoaderItem> getLoadingEventListener() {
            return mLoadingEventListener;
        }
    }

    /**
     * Fired by deleteFileFromUI after a matching item is removed, and by the bulk removals once
     * their last item is gone.
     */
    public interface onDeleteEvent{
        abstract void deleted();
    }

    /**
     * Notified only after the record dialog has been shown without an IOException.
     */
    public interface RecordDialogShowEvent {
        void onShow();
    }

    /**
     * OnItemSelectionChanged forwards each item's toggle; OnSelectedModeChanged fires on every
     * setIsSelectedMode call, including calls that leave the mode unchanged.
     */
    public interface SelectionChangedEvent {
        void OnItemSelectionChanged(PSFileLoaderItem item, boolean isSelected);

        void OnSelectedModeChanged(boolean isSelected);
    }

    /**
     * Passed to every new item's showItemPoint together with the theme flag.
     */
    private boolean showItemLeftDot;
    /**
     * Replaced by a fresh dialog on each openRecordDialog call.
     */
    private PSAudioRecordDialog mAudioRecordDialog;
    private LinearLayout mLlAudioRecordGroup;
    private LinearLayout mLlCommonFilesGroup;
    /**
     * Separator shown only while left dots are enabled through setDisplayParams.
     */
    private LinearLayout mHorizontalLine;
    private LinearLayout mLlAudioRecordContainer, mLlCommonFilesContainer;
    private RelativeLayout mRlAudioRecordsTitleGroup, mRlCommonFilesTitleGroup, mRlEmpty;
    private View mMedResearchGroup;
    private LinearLayout mMedResearchFiles;
    private TextView mEmptySearchResultTextView, mTvRecordTitle, mTextViewTitle, mMedResearchTitle;
    private ImageView mIvAddRecord, mIvAdd;
    /**
     * When set, leaving audio edit mode does not hide the record button.
     */
    private boolean mAlwaysShowRecordButton,
            mIsEditModeAudioRecords = true; // режим редактирования для списка записей включён по умолчанию
    /**
     * Common-files edit mode also defaults to on, which lets addFile create items before
     * setIsEditMode is ever called.
     */
    private boolean mIsEditModeCommonFiles = true;
    /**
     * Applied to common items when they are configured; loadFiles forces it to false for the
     * doctorApp source.
     */
    private boolean mFileNameEditable;
    private boolean showItemDeleteButton;
    /**
     * Set by setPatientTheme or setDoctorTheme; the doctor theme gives common items a green check
     * icon and is passed to every item's dot.
     */
    private boolean isDoctorsTheme;

    /**
     * Every constructor stores the context before init, because init casts it to Activity for the
     * inflater and the permission request later casts it to AppCompatActivity.
     */
    public PSFileLoader(Context context) {
        super(context);
        mContext = context;
        init(context);
    }

    public PSFileLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context);
    }

    public PSFileLoader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init(context);
    }

    /**
     * Установить параметры отображения.
     *
     * @param showItemLeftDot      - стоит ли отображать точку
     * @param showItemDeleteButton - стоит ли отображать кнопку удаления файла
     */
    public void setDisplayParams(boolean showItemLeftDot, boolean showItemDeleteButton) {
        // These flags affect only items configured afterwards. The delete flag is read only by
        // configureRecordItem, so it applies to audio record items alone.
        this.showItemLeftDot = showItemLeftDot;
        this.showItemDeleteButton = showItemDeleteButton;
        mHorizontalLine.setVisibility(showItemLeftDot ? VISIBLE : GONE);
    }

    /**
     * Событие удаления файла
     */
    private PSFileLoaderItem.FileDeletedEvent mFileDeletedEvent;

    /**
     * Receives per-item delete results from the delete icons on record items; on success the item
     * has already left the view.
     */
    public void setFileDeletedEvent(PSFileLoaderItem.FileDeletedEvent deleted) {
        mFileDeletedEvent = deleted;
    }

    /**
     * onRecordedDone replaces this with the client the record dialog reports, so later requests
     * use that client.
     */
    private OkHttpClient mOkHttpClient;
    private RHSJavaApi mApi;
    private Context mContext;

    /**
     * Must be called before adding or loading; addFile returns null while mApi is null.
     */
    public void setApiAndClient(OkHttpClient client, RHSJavaApi api) {
        mApi = api;
        mOkHttpClient = client;
    }

    public boolean isEditModeCommonFiles() {
        return mIsEditModeCommonFiles;
    }

    public boolean isEditModeAudioRecords() {
        return mIsEditModeAudioRecords;
    }

    /**
     * Holds the last permission answer, from either a click's check or setSetRecordPermission.
     */
    private boolean mHasRecordPermission;

    /**
     * Всегда показывать кнопку записи голосовых записей.
     *
     * @param always
     */
    public void setAlwaysShowRecordButton(boolean always) {
        mAlwaysShowRecordButton = always;
    }

    /**
     * Можно ли изменять имена файлов.
     *
     * @param editable
     */
    public void setIsFileNamesEditable(boolean editable) {
        mFileNameEditable = editable;
    }

    /**
     * Редактировать звукозаписи и файлы по пациенту сразу.
     *
     * @param isEdit для обоих типов файлов.
     */
    public void setIsEditMode(boolean isEdit) {
        setIsEditMode(isEdit, isEdit);
    }

    /**
     * Редактировать звукозаписи и файлы по пациенту по отдельности.
     *
     * @param isEditCommonFiles  файлы по пациенту.
     * @param isEditAudioRecords звукозаписи.
     */
    public void setIsEditMode(boolean isEditCommonFiles, boolean isEditAudioRecords) {
        // Common files are updated first; each call also re-marks its own group's items and
        // toggles its add button.
        setIsEditCommonFiles(isEditCommonFiles);
        setIsEditAudioRecords(isEditAudioRecords);
    }

    /**
     * Включить/выключить режим редактирования для звукозаписей.
     *
     * @param isEditModeAudioRecords
     */
    public void setIsEditAudioRecords(boolean isEditModeAudioRecords) {
        // Items in the audio list get edit mode on or off, and leaving edit mode also hides their
        // dots.
        mIsEditModeAudioRecords = isEditModeAudioRecords;
        setSelectivityOfItems(isEditModeAudioRecords, getJustAudioRecords());
        // With mAlwaysShowRecordButton set, turning edit mode off leaves the record button's
        // visibility as it was.
        if (isEditModeAudioRecords) {
            mIvAddRecord.setVisibility(View.VISIBLE);
        } else if (!mAlwaysShowRecordButton) {
            mIvAddRecord.setVisibility(View.GONE);
        }
    }

    /**
     * Включить/выключить режим редактирования для файлов по пациенту.
     *
     * @param isEditModeCommonFiles
     */
    public void setIsEditCommonFiles(boolean isEditModeCommonFiles) {
        mIsEditModeCommonFiles = isEditModeCommonFiles;
        // Video records sit in a separate list, so this call does not touch them.
        setSelectivityOfItems(isEditModeCommonFiles, getJustCommonFiles());
        if (isEditModeCommonFiles) {
            getAddCommonButton().setVisibility(View.VISIBLE);
        } else {
            getAddCommonButton().setVisibility(View.GONE);
        }
    }

    /**
     * Находятся ли файлы в состоянии загрузки.
     *
     * @return true - загрузка, false - загрузка окончена.
     */
    public boolean isDownloading() {
        // Reads the static counter, so requests started for any PSFileLoader instance make this
        // true.
        return loadingCounter.get() > 0;
    }

    /**
     * Это кнопка добавить снизу справа(в общих файлах)
     *
     * @return imageView
     */
    public ImageView getAddCommonButton() {
        return mIvAdd;
    }

    /**
     * Это кнопка добавить снизу справа(в звукозаписях)
     *
     * @return imageView
     */
    public ImageView getAddRecordCommonButton() {
        return mIvAddRecord;
    }

    private boolean mIsSelectedMode;

    public boolean getIsSelectedMode() {
        return mIsSelectedMode;
    }

    /**
     * Включение режима выделения для массового удаления.
     *
     * @param isSelectedMode true - выделение.
     */
    public void setIsSelectedMode(boolean isSelectedMode) {
        // Only items already in edit mode take part, and i counts only those. The first of them
        // gets borders on both sides and the rest get a bottom border only, so a leading non-edit
        // item does not take the top border.
        mIsSelectedMode = isSelectedMode;
        if (getFiles() != null) {
            int i = 0;
            for (PSFileLoaderItem file : getFiles()) {
                if (file.getIsEditMode()) {
                    // Leaving selection mode clears each item's selection before switching the
                    // item out of selection mode.
                    if (!isSelectedMode) {
                        file.setIsSelected(false);
                    }
                    file.setIsSelectedMode(isSelectedMode);
                    if (isSelectedMode) {
                        if (i == 0)
                            file.setBorder(PSFileLoaderItem.BorderSide.Both);
                        else file.setBorder(PSFileLoaderItem.BorderSide.Bottom);
                    } else file.setBorder(PSFileLoaderItem.BorderSide.None);
                    i++;
                }
            }
        }


        // Re-applies both groups' edit modes after the per-item changes.
        updateEditModeForFiles();
        if (mSelectedChangedEventListener != null) {
            // The listener hears every call, even when the mode was already the requested one.
            mSelectedChangedEventListener.OnSelectedModeChanged(isSelectedMode);
        }
    }

    /**
     * Every item, audio and common alike, in insertion order; sortFiles reorders it in place. Each
     * add path also puts the item into exactly one of the per-kind lists below.
     */
    private ArrayList<PSFileLoaderItem> mFiles = new ArrayList<>();

    public ArrayList<PSFileLoaderItem> getFiles() {
        return mFiles;
    }

    /**
     * Common items that are not video records; the empty placeholder is judged by this list alone.
     */
    private ArrayList<PSFileLoaderItem> mJustCommonFiles = new ArrayList<>(),
            mJustAudioRecords = new ArrayList<>();

    /**
     * Video records, kept apart so they count toward showing the common group but not toward
     * clearing the empty state.
     */
    private ArrayList<PSFileLoaderItem> mJustVideoRecords = new ArrayList<>();

    public ArrayList<PSFileLoaderItem> getJustCommonFiles() {
        return mJustCommonFiles;
    }

    public ArrayList<PSFileLoaderItem> getJustAudioRecords() {
        return mJustAudioRecords;
    }

    private SelectionChangedEvent mSelectedChangedEventListener;

    public void setOnSelectionChanged(SelectionChangedEvent selectionChanged) {
        mSelectedChangedEventListener = selectionChanged;
    }

    /**
     * Sets the client and API and applies the patient theme; setDoctorTheme can be called
     * afterwards to switch icons.
     */
    public void initialize(OkHttpClient client, RHSJavaApi api) {
        setApiAndClient(client, api);
        setPatientTheme();
    }

    private String mRecordName, mPreRecordQuestion;
    private AudioRecordEvent mAudioRecordEventListener;
    private boolean mShowPreRecordQuestion;

    /**
     * The audio variant also stores the record name and event hooks and makes the audio group
     * visible; openRecordDialog later replaces the stored name with a timestamped one.
     */
    public void initialize(OkHttpClient client, RHSJavaApi api, String recordName, AudioRecordEvent audioRecordEvent) {
        initialize(client, api);
        mRecordName = recordName;
        mAudioRecordEventListener = audioRecordEvent;
        showAudioRecords(true);
    }

    private List<?> mConditionCollection;
    private RecordDialogShowEvent mRecordDialogShowEvent;

    /**
     * The question dialog is shown before recording only when conditionCollection is non-null and
     * non-empty at click time; otherwise recording starts directly.
     */
    public void setPreRecordDialogMode(List<?> conditionCollection, String preRecordQuestion, RecordDialogShowEvent event) {
        mConditionCollection = conditionCollection;
        mPreRecordQuestion = preRecordQuestion;
        mShowPreRecordQuestion = true;
        mRecordDialogShowEvent = event;
    }

    public void setPatientTheme() {
        // The record button icon follows the theme.
        mIvAddRecord.setImageResource(R.drawable.ic_mic_audio_record_patient);
        isDoctorsTheme = false;
    }

    public void setDoctorTheme() {
        mIvAddRecord.setImageResource(R.drawable.ic_mic_audio_record_doctor);
        isDoctorsTheme = true;
    }

    /**
     * Показать ли группу звукозаписей.
     *
     * @param show true - показать группу.
     * false - спрятать группу, включая заголовок.
     */
    public void showAudioRecords(boolean show) {
        int visibility = show ? VISIBLE : GONE;
        mLlAudioRecordGroup.setVisibility(visibility);
    }


    /**
     * Показать ли группу общих файлов.
     *
     * @param show true - показать группу.
     * false - спрятать группу, включая заголовок.
     */
    public void showCommonFiles(boolean show) {
        int visibility = show ? VISIBLE : GONE;
        mLlCommonFilesGroup.setVisibility(visibility);
    }

    /**
     * Получить полный список id звукозаписей.
     *
     * @return список id.
     */
    public ArrayList<String> getAudioRecordsId() {
        // Items whose id is null or empty are left out, so the result can be shorter than the
        // audio list.
        ArrayList<String> attachmentsId = new ArrayList<>();

        for (PSFileLoaderItem item : getJustAudioRecords()) {
            String fileId = item.getFileId();
            if (fileId != null && !fileId.isEmpty())
                attachmentsId.add(fileId);
        }


        return attachmentsId;
    }

    /**
     * Получить полный список id файлов по пациенту.
     *
     * @return список id.
     */
    public ArrayList<String> getCommonFilesId() {
        // Video records are not in the common list, so their ids are not included here.
        ArrayList<String> attachmentsId = new ArrayList<>();

        for (PSFileLoaderItem item : getJustCommonFiles()) {
            String fileId = item.getFileId();
            if (fileId != null && !fileId.isEmpty())
                attachmentsId.add(fileId);
        }

        return attachmentsId;
    }

    public void add(FileCategory category,
                    File file,
                    OnRequestEntityComplete<PSFileLoaderItem> callback) {
        // When addFile declines (common edit mode off or no API set), no item is created and this
        // path never calls the callback.
        addFile(file, category, false, callback);
    }

    public void add(FileCategory category,
                    File file,
                    boolean addToTop,
                    OnRequestEntityComplete<PSFileLoaderItem> callback) {
        addFile(file, category, addToTop, callback);
    }

    /**
     * Uses the audio manager, so items land in the audio container and get the AudioRecordEvent
     * listener rather than a per-call callback.
     */
    public void loadAudioRecords(List<FileInfo> fileInfoList, String from) {
        loadFiles(mOkHttpClient, fileInfoList, from, getAudioRecordManager());
    }

    @Override
    public void onRecordedDone(OkHttpClient client, File file) {
        // The record item is built from the recorded file; its callback is the AudioRecordEvent
        // listener, or null when no event was given to initialize.
        mOkHttpClient = client;
        PSFileLoaderRecordItem fileItem = new PSFileLoaderRecordItem(mOkHttpClient, getContext(), mApi, FileCategory.AUDIO, file, mAudioRecordEventListener == null ? null : mAudioRecordEventListener.getLoadingEventListener());
        configureRecordItem(fileItem);

        // Re-enables the record button, which was disabled before the dialog opened.
        mIvAddRecord.setEnabled(true);
    }

    @Override
    public void onRecordCancel() {
        // Cancelling also re-enables the button so another recording can start.
        mIvAddRecord.setEnabled(true);
    }

    public void loadVideoRecords(List<FileInfo> videoRecords, String from, OnRequestEntityComplete<PSFileLoaderItem> callback) {
        // The label is added before the videos, so video items are appended after it while later
        // non-video common items are inserted before it.
        addRecordsLabel();
        loadFiles(mOkHttpClient, videoRecords, from, getCommonFilesManager(true, callback));
    }

    /**
     * Загрузить медицинские исследования.
     *
     * @param researchFiles список результатов исследования.
     * @param listener      обработчик нажатия на "иконку медицинского исследования".
     */
    public void loadMedicalResearches(ArrayList<MedicalResearchInfo> researchFiles,
                                      PSFileLoaderResearchItem.OnPreviewClickListener listener) {
        // A null or empty list leaves the research group and the loader's visibility unchanged.
        if (researchFiles != null && researchFiles.size() > 0) {
            showMedicalResearchesGroup();
            loadResearches(researchFiles, listener);
            toggleFileLoader(true);
        }
    }

    public void loadFiles(List<FileInfo> fileInfoList, String from, OnRequestEntityComplete<PSFileLoaderItem> callback) {
        loadFiles(mOkHttpClient, fileInfoList, from, getCommonFilesManager(false, callback));
    }

    public void loadFiles(List<FileInfo> fileInfoList, OnRequestEntityComplete<PSFileLoaderItem> callback) {
        // An empty source string keeps file names editable and leaves the edit modes as they are.
        loadFiles(fileInfoList, "", callback);
    }

    private void loadResearches(ArrayList<MedicalResearchInfo> files,
                                PSFileLoaderResearchItem.OnPreviewClickListener listener) {
        for (MedicalResearchInfo file : files) {
            // Research items go to their own container and are not tracked in mFiles, so
            // selection, sorting and deletion ignore them.
            PSFileLoaderResearchItem item = new PSFileLoaderResearchItem(getContext(), file, listener);
            mMedResearchFiles.addView(item);
        }
    }

    public void deleteAllAudioRecords() {
        // Each audio item issues its own delete with the stored client; this loop does not change
        // the lists or views itself.
        for (PSFileLoaderItem item : getJustAudioRecords())
            item.deleteFile(mOkHttpClient);
    }

    /**
     * Удалить файл из View.
     *
     * @param fileId id файла
     */
    public synchronized void deleteFileFromUI(String fileId, onDeleteEvent deleteEvent) {
        // Only the first item with a matching non-null id is removed; a null or unknown id changes
        // nothing and skips deleteEvent.
        PSFileLoaderItem itemToRemove = null;
        for (PSFileLoaderItem item : getFiles()) {
            if (item.getFileId() != null && item.getFileId().equals(fileId)) {
                itemToRemove = item;
                break;
            }
        }
        if (itemToRemove != null) {
            removeItemFromView(itemToRemove);

            // With no common files left, edit mode shows the empty placeholder; otherwise the
            // whole common group is hidden.
            if (mJustCommonFiles.size() == 0 && mIsEditModeCommonFiles)
                mRlEmpty.setVisibility(VISIBLE);
            else if (mJustCommonFiles.size() == 0)
                showCommonFiles(false);

            if(deleteEvent != null)
                deleteEvent.deleted();
        }
    }

    /**
     * Массовое удаление файлов.
     *
     * @param deleteEvent для колбека на успешное выполнение.
     */
    public void removeSelectedFiles(final onDeleteEvent deleteEvent) {
        // Does nothing outside selection mode.
        if (!getIsSelectedMode())
            return;

        final ArrayList<PSFileLoaderItem> itemsToRemove = new ArrayList<>();
        // Для запроса на удаление.
        ArrayList<String> filesGuids = new ArrayList<>();
        // Ids are collected in the same order as the items. The request goes out even when nothing
        // is selected; OnSuccess then has no items to count, so deleteEvent is not called.
        if (getFiles() != null) {
            for (PSFileLoaderItem item : getFiles()) {
                if (item.getIsSelected()) {
                    itemsToRemove.add(item);
                    filesGuids.add(item.getFileId());
                }
            }
        }
        // Views change only after the server confirms. OnSuccess removes each captured item,
        // broadcasts its id and counts the removal in mCurrentDeletedFileNumber. When the count
        // reaches the list size it resets to 0, drops the archive label if no video remains, and
        // calls deleteEvent. Example: with three selected items, the third removal brings the
        // count to 3 and triggers this cleanup once.
        mApi.File().DeleteFiles(filesGuids, new OnRequestComplete() {
            @Override
            public void OnSuccess(RHSResponseObject result) {
                super.OnSuccess(result);
                for (PSFileLoaderItem item : itemsToRemove) {
                    removeItemFromView(item);
                    {
                        sendFileDeletedEvent(item.getFileId());
                    }

                    mCurrentDeletedFileNumber++;
                    if (mCurrentDeletedFileNumber == itemsToRemove.size()) {
                        mCurrentDeletedFileNumber = 0;
                        if (!isExistingVideoArchive())
                            removeRecordsLabel();

                        if (deleteEvent != null)
                            deleteEvent.deleted();
                    }

                }


                if (mJustCommonFiles.size() == 0 && mIsEditModeCommonFiles)
                    mRlEmpty.setVisibility(VISIBLE);

            }

            @Override
            public void OnFail(RHSResponseObject result, String errorData) {
                super.OnFail(result, errorData);
                setIsSelectedMode(false);
                // On failure, selection mode is reset and the error text is shown in a dialog.
                PSDialogUtils.doShowErrorFromResult(getContext(), errorData);
            }

            @Override
            public void OnStart(RHSResponseObject result, AsyncTaskBase task) {
            }
        });

        // This runs once DeleteFiles returns. Selection is cleared just below, but itemsToRemove
        // already holds the items, so a later OnSuccess still removes them.
        if (isCommonFilesEmpty()) {
            mRlEmpty.setVisibility(VISIBLE);
        }

        setIsSelectedMode(false);
    }

    /**
     * Captures the selection the same way as removeSelectedFiles, but sends one Delete request per
     * item and broadcasts nothing. Each success removes its own item and bumps the shared
     * mCurrentDeletedFileNumber. The archive-label check and deleteEvent run only when the
     * successes equal the number of items, so if any request fails the batch never reaches
     * deleteEvent.
     */
    public void removeSelectedFilesForced(final onDeleteEvent deleteEvent){
        if (!getIsSelectedMode())
            return;
        final ArrayList<PSFileLoaderItem> itemsToRemove = new ArrayList<>();
        if (getFiles() != null) {
            for (PSFileLoaderItem item : getFiles()) {
                if (item.getIsSelected()) {
                    itemsToRemove.add(item);
                }
            }
        }

        for(final PSFileLoaderItem itemToRemove : itemsToRemove){
            mApi.File().Delete(mOkHttpClient, itemToRemove.getFileId(), new OnRequestComplete() {
                @Override
                public void OnSuccess(RHSResponseObject result) {
                    super.OnSuccess(result);
                    removeItemFromView(itemToRemove);

                    mCurrentDeletedFileNumber++;
                    if (mCurrentDeletedFileNumber == itemsToRemove.size()) {
                        mCurrentDeletedFileNumber = 0;
                        if (!isExistingVideoArchive())
                            removeRecordsLabel();

                        if (deleteEvent != null)
                            deleteEvent.deleted();
                    }


                    if (mJustCommonFiles.size() == 0 && mIsEditModeCommonFiles)
                        mRlEmpty.setVisibility(VISIBLE);

                }

                @Override
                public void OnFail(RHSResponseObject result, String errorData) {
                    super.OnFail(result, errorData);
                    // Each failure resets selection mode and shows its own error dialog.
                    setIsSelectedMode(false);
                    PSDialogUtils.doShowErrorFromResult(getContext(), errorData);
                }


            });
        }

        if (isCommonFilesEmpty()) {
            mRlEmpty.setVisibility(VISIBLE);
        }

        setIsSelectedMode(false);
    }

    /**
     * Текущий номер удаленного файла.
     */
    private int mCurrentDeletedFileNumber = 0;

    /**
     * Сортировка файлов.
     *
     * @param order - DESCENDING or ASCENDING.
     * @param index - индекс для сортировки.
     */
    public void sortFiles(int index, String order) {
        // The container is emptied first; only non-record items from mFiles are added back, in the
        // new order.
        mLlCommonFilesContainer.removeAllViews();
        Comparator<PSFileLoaderItem> comparator;
        // Indexes 0 and 1 and any unknown index all sort by date; 2 sorts by size and 3 by type.
        switch (index) {
            case 0:
                comparator = PSFileLoaderItem.Comparators.DATE;
                break;
            case 1:
                comparator = PSFileLoaderItem.Comparators.DATE;
                break;
            case 2:
                comparator = PSFileLoaderItem.Comparators.SIZE;
                break;
            case 3:
                comparator = PSFileLoaderItem.Comparators.TYPE;
                break;
            default:
                comparator = PSFileLoaderItem.Comparators.DATE;
        }
        Collections.sort(mFiles, comparator);
        // The order string is compared case-sensitively, and any value other than DESCENDING keeps
        // the ascending result. Reversal happens after sorting.
        if (order.equals("DESCENDING")) {
            Collections.reverse(mFiles);
        }
        for (PSFileLoaderItem item : mFiles) {
            if (!(item instanceof PSFileLoaderRecordItem))
                mLlCommonFilesContainer.addView(item);
        }
    }

    /**
     * Поиск файлов.
     *
     * @param query для поиска.
     */
    public void searchFiles(String query) {
        // Rebuilds the common container from scratch for each query.
        mSearchedFiles = new ArrayList<>();
        mLlCommonFilesContainer.removeAllViews();
        // A query made only of whitespace counts as empty, so all files are shown again.
        if (query.replaceAll("\\s+", "").length() == 0) {
            showFiles(mFiles);
        } else {
            for (PSFileLoaderItem item : mFiles) {
                // Audio records, items without file info and items without an original name never
                // match.
                if (item instanceof PSFileLoaderRecordItem)
                    continue;
                if (item.getFileInfo() == null)
                    continue;

                String fileName = item.getFileInfo().OriginName;
                if (fileName == null)
                    continue;

                fileName = fileName.trim().toLowerCase();
                query = query.trim().toLowerCase();
                // Quoting makes regex characters in the query literal. The trailing plus only lets
                // the last character repeat, so find() succeeds whenever the lower-cased name
                // contains the query. Example: the query "Scan " becomes scan and matches
                // ct_scan.pdf.
                Pattern pattern = Pattern.compile(Pattern.quote(query) + "+");
                if (pattern.matcher(fileName).find())
                    mSearchedFiles.add(item);
            }
            showFiles(mSearchedFiles);
        }
    }

    /**
     * Прикрепление файла из чата.
     *
     * @param okHttpClient Клиент.
     * @param api          Api для взаимодействия с сервером.
     * @param message      Сообщение из чата.
     * @param callback     Колбек.
     */
    public void attachFromChat(OkHttpClient okHttpClient, RHSJavaApi api, PSPubnubMessage message, String linkPath,
                               OnRequestEntityComplete<PSFileLoaderItem> callback) {
        // The item is built from the chat message, gets the current dot and theme, and is
        // registered like any common file, so it goes before the archive label unless it reports
        // itself as a video.
        PSFileLoaderItem fileItem = new PSFileLoaderItem(okHttpClient, api, message, linkPath, callback);
        fileItem.showItemPoint(showItemLeftDot, isDoctorsTheme);
        configureCommonItem(fileItem);
        fileItem.setIsSelectable(isEditModeCommonFiles());

        // linkPath must not be null; the doctorApp value turns edit mode off for both groups after
        // the item is added.
        if (linkPath.equals("doctorApp")) {
            setIsEditMode(false);
        }

        // The callback is told of success at once with a null result, without waiting for any
        // request.
        if (callback != null)
            callback.OnSuccess(null, fileItem);
    }

    public void toggleAddButton(boolean toggle) {

        // Both buttons change only while audio-record edit mode is on. true makes them invisible
        // but keeps their layout space; false shows them.
        if (mIvAdd != null && mIsEditModeAudioRecords)
            mIvAdd.setVisibility(toggle ? View.INVISIBLE : View.VISIBLE);

        if (mIvAddRecord != null && mIsEditModeAudioRecords)
            mIvAddRecord.setVisibility(toggle ? View.INVISIBLE : View.VISIBLE);
    }

    public void toggleFileLoader(boolean value) {
        setVisibility(value ? VISIBLE : GONE);
    }

    /**
     * Takes the permission answer. true starts the same flow as a click with permission, opening
     * either the question dialog or the record dialog; false only stores the flag.
     */
    public void setSetRecordPermission(boolean b) {
        mHasRecordPermission = b;
        if (mHasRecordPermission) {
            if (mShowPreRecordQuestion && mConditionCollection != null && !mConditionCollection.isEmpty()) {
                showPreRecordDialog();
            } else {
                mIvAddRecord.setEnabled(false);
                openRecordDialog();
            }
        }
    }

    public void hideCommonFilesTitleGroup(boolean hide) {
        mRlCommonFilesTitleGroup.setVisibility(hide ? GONE : VISIBLE);
    }

    public void hideAudioRecordsTitleGroup(boolean hide) {
        mRlAudioRecordsTitleGroup.setVisibility(hide ? GONE : VISIBLE);
    }

    public void setAudioRecordsTitle(String title) {
        // An empty title keeps the current text; title must not be null.
        if (title.length() > 0)
            mTvRecordTitle.setText(title);
    }

    public void setAudioRecordsTitle(String title, int color) {
        if (title.length() > 0)
            mTvRecordTitle.setText(title);
        // color is a resource id, and it is applied even when the title is empty.
        mTvRecordTitle.setTextColor(getResources().getColor(color));
    }

    public void hideTopMarginArchiveCalls() {
        // Acts only while an archive label exists; it removes the label's top margin and keeps its
        // left and bottom margins.
        setMarginArchiveCalls(false);

    }

    public void hideAddButton() {
        mIvAdd.setVisibility(GONE);
    }

    public void hideEmptyView() {
        mRlEmpty.setVisibility(GONE);
    }

    public void hideTitle() {
        mTextViewTitle.setVisibility(GONE);
    }

    public void hideTitleLayout(){
    }

    /**
     * Detaches listeners and item state but leaves the items in the lists and views. Because the
     * counter is static, resetting it also clears it for every other PSFileLoader.
     */
    public void clearInstance() {
        mSelectedChangedEventListener = null;

        if (getFiles() != null) {
            for (PSFileLoaderItem item : getFiles()) {
                if (item != null) {
                    item.clearInstance();
                }
            }
        }

        loadingCounter.set(0);

        mFileDeletedEvent = null;
    }

    private void init(Context context) {
        // The cast requires an Activity context. Inflating with attachToRoot true makes the
        // layout's children descendants of this view, so setUI can find them.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        inflater.inflate(R.layout.view_file_record_loader, this, true);

        // These are default params; a parent that adds this view with its own params replaces
        // them.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);
        // The counter is static, so creating a new loader also clears the in-flight counts of
        // existing ones.
        loadingCounter.set(0);
        setUI();
    }

    private void setUI() {
        mLlAudioRecordGroup = (LinearLayout) findViewById(R.id.audio_record_group_ll);
        mRlAudioRecordsTitleGroup = (RelativeLayout) findViewById(R.id.rlAudioRecordsTitleGroup);
        mHorizontalLine = (LinearLayout) findViewById(R.id.records_horizontal_line);
        mLlAudioRecordContainer = (LinearLayout) findViewById(R.id.audio_record_files_ll);
        mIvAddRecord = (ImageView) findViewById(R.id.audio_record_add);
        mTvRecordTitle = (TextView) findViewById(R.id.audio_record_title_tv);
        // Record listeners are wired as soon as the record button is found.
        setAudioRecordsListeners();

        mLlCommonFilesGroup = (LinearLayout) findViewById(R.id.common_files_group_ll);
        mRlCommonFilesTitleGroup = (RelativeLayout) findViewById(R.id.rlCommonFilesTitleGroup);
        mLlCommonFilesContainer = (LinearLayout) findViewById(R.id.llFiles);
        mRlEmpty = (RelativeLayout) findViewById(R.id.rlEmpty);
        // Common files start empty, so the placeholder stays visible until configureCommonItem
        // decides otherwise.
        mRlEmpty.setVisibility(VISIBLE);
        mIvAdd = (ImageView) findViewById(R.id.ivAdd);
        mTextViewTitle = (TextView) findViewById(R.id.twTitle);
        mEmptySearchResultTextView = (TextView) findViewById(R.id.empty_search_result);

        mMedResearchGroup = findViewById(R.id.med_research_group_ll);
        mMedResearchTitle = (TextView) findViewById(R.id.med_research_title_tv);
        mMedResearchFiles = (LinearLayout) findViewById(R.id.med_research_files_ll);
    }

    private PSFileLoaderItem addFile(File file, FileCategory fileCategory,
                                     OnRequestEntityComplete<PSFileLoaderItem> callback) {
        return addFile(file, fileCategory, false, callback);
    }

    /**
     * Items are created only in common edit mode with an API set; otherwise null is returned.
     * fromTop inserts at index 0 of both the container and mFiles.
     */
    private PSFileLoaderItem addFile(File file, FileCategory fileCategory, boolean fromTop,
                                     OnRequestEntityComplete<PSFileLoaderItem> callback) {
        PSFileLoaderItem item = null;
        if (isEditModeCommonFiles() && mApi != null) {
            item = new PSFileLoaderItem(getContext(), mOkHttpClient, mApi, fileCategory, file, callback);
            item.showItemPoint(showItemLeftDot, isDoctorsTheme);
            configureCommonItem(item, fromTop);
        }
        return item;
    }

    private void configureRecordItem(PSFileLoaderRecordItem fileItem) {
        // A final copy lets the anonymous delete callback remove this exact item.
        final PSFileLoaderRecordItem item = fileItem;
        fileItem.setEventListener(new PSFileLoaderItem.FileLoaderItemEvent() {
            @Override
            public void onSelectionChanged(PSFileLoaderItem file) {
                if (mSelectedChangedEventListener != null) {
                    mSelectedChangedEventListener.OnItemSelectionChanged(file, file.getIsSelected());
                }
                // Any selection change re-evaluates selection mode across all items.
                checkEditMode();
            }
        });

        // Record names are never editable, whatever mFileNameEditable says.
        fileItem.setNameEditable(false);
        // The delete icon and its handler are attached only if showItemDeleteButton was set before
        // this item was configured.
        if (showItemDeleteButton) {
            fileItem.showDeleteIcon();
            fileItem.setFileDeletedEvent(new PSFileLoaderItem.FileDeletedEvent() {

                @Override
                public void onSuccess() {
                    removeItemFromView(item);
                    if (mFileDeletedEvent != null) {
                        mFileDeletedEvent.onSuccess();
                    }
                }

                @Override
                public void onFail(String errorData) {
                    if (mFileDeletedEvent != null) {
                        mFileDeletedEvent.onFail(errorData);
                    }
                }
            });
        }

        fileItem.showItemPoint(showItemLeftDot, isDoctorsTheme);

        // Each record item goes into mFiles and the audio list, then into the audio container in
        // arrival order.
        if (getFiles() != null && getJustCommonFiles() != null) {
            getFiles().add(fileItem);
            getJustAudioRecords().add(fileItem);
        }

        mLlAudioRecordContainer.addView(fileItem);

        // The audio list has just gained this item, so this branch shows the group.
        if (getJustAudioRecords().size() == 0) {
            showAudioRecords(false);
        } else {
            showAudioRecords(true);
        }

        // Outside common edit mode, a loader holding only audio records hides its empty common
        // group.
        if (getJustCommonFiles().size() == 0 && mJustVideoRecords.size() == 0 && !mIsEditModeCommonFiles) {
            showCommonFiles(false);
        }
    }

    private void configureCommonItem(PSFileLoaderItem fileItem) {
        configureCommonItem(fileItem, false);
    }

    /**
     * Registers a common or video item: attaches the selection listener, theme icon and name
     * editability, places the view, and adds it to mFiles and to either the common or the video
     * list. It then recomputes the visibility of both groups and the empty placeholder.
     */
    private void configureCommonItem(PSFileLoaderItem fileItem, boolean fromTop) {
        fileItem.setEventListener(new PSFileLoaderItem.FileLoaderItemEvent() {
            @Override
            public void onSelectionChanged(PSFileLoaderItem item) {
                if (mSelectedChangedEventListener != null) {
                    mSelectedChangedEventListener.OnItemSelectionChanged(item, item.getIsSelected());
                }
                checkEditMode();
            }
        });
        if(isDoctorsTheme){
            fileItem.setCheckIcon(mContext.getResources().getDrawable(R.drawable.ic_circle_check_green));
        }
        fileItem.setNameEditable(mFileNameEditable);
        if (fromTop) {
            // Inserting at the top shifts every existing child down, so a stored label index grows
            // by one to keep pointing at the label.
            mLlCommonFilesContainer.addView(fileItem, 0);
            if (mCallsLabelPosition > -1)
                mCallsLabelPosition++;
            if (getFiles() != null)
                getFiles().add(0, fileItem);
            if (getJustCommonFiles() != null) {
                if (!fileItem.isVideoRecord())
                    getJustCommonFiles().add(fileItem);
                else
                    mJustVideoRecords.add(fileItem);
            }
        } else {
            // With a label present, non-video items go at the label's index and push it down one,
            // while video items go after it at the end. Example: children A, B, label give
            // position 2; adding C gives A, B, C, label and position 3.
            if (mCallsLabelPosition > -1) {
                if (fileItem.isVideoRecord()) {
                    mLlCommonFilesContainer.addView(fileItem);
                } else {
                    mLlCommonFilesContainer.addView(fileItem, mCallsLabelPosition);
                    mCallsLabelPosition++;
                }
            } else
                mLlCommonFilesContainer.addView(fileItem);

            if (getFiles() != null && getJustCommonFiles() != null) {
                getFiles().add(fileItem);
                if (!fileItem.isVideoRecord())
                    getJustCommonFiles().add(fileItem);
                else
                    mJustVideoRecords.add(fileItem);
            }
        }

        // With no audio records, the audio group stays visible only in audio edit mode, where the
        // record button can be used.
        if (getJustAudioRecords().size() == 0 && !mIsEditModeAudioRecords)
            showAudioRecords(false);

        if (getJustAudioRecords().size() == 0 && mIsEditModeAudioRecords)
            showAudioRecords(true);

        // The common group is visible whenever it holds any common or video item.
        if (getJustCommonFiles().size() == 0 && mJustVideoRecords.size() == 0)
            showCommonFiles(false);
        else showCommonFiles(true);

        // A loader with only videos and no common edit rights hides the common title group.
        if (getJustCommonFiles().size() == 0 && mJustVideoRecords.size() > 0 && !mIsEditModeCommonFiles) {
            hideCommonFilesTitleGroup(true);
        }

        // The placeholder appears only in edit mode and only while no non-video common file
        // exists; video items alone do not hide it.
        if (!mIsEditModeCommonFiles) {
            mRlEmpty.setVisibility(GONE);
        }

        if (isCommonFilesEmpty() && mIsEditModeCommonFiles) {
            mRlEmpty.setVisibility(VISIBLE);
        }

        if (!isCommonFilesEmpty() && mIsEditModeCommonFiles) {
            mRlEmpty.setVisibility(GONE);
        }
    }

    private boolean isCommonFilesEmpty() {
        return getJustCommonFiles().size() == 0;
    }

    /**
     * Подгрузка аудио в статическом режиме.
     */
    private FileLoadingManager<PSFileLoaderItem> getAudioRecordManager() {
        // Each audio placeholder is created and added to the audio container and lists at once,
        // then filled in later from its FileInfo.
        return new FileLoadingManager<PSFileLoaderItem>() {
            @Override
            public OnRequestEntityComplete<PSFileLoaderItem> getCallback() {
                // Read when prepareFile runs, so the AudioRecordEvent must be set through
                // initialize before loading for items to get it.
                return mAudioRecordEventListener != null ? mAudioRecordEventListener.getLoadingEventListener() : null;
            }
        // The item starts in the loading state and is registered before any data is known, which
        // sets its place in the list.
        @Override
        public PSFileLoaderItem prepareFile() {
            PSFileLoaderRecordItem item = new PSFileLoaderRecordItem(
                    mOkHttpClient,
                    getContext(),
                    mApi,
                    PSFileUtils.FileType.Audio,
                    getCallback());
            item.setIsLoading(true);
            item.setVideoRecord(false);
            item.showItemPoint(showItemLeftDot, isDoctorsTheme);
            configureRecordItem(item);
            return item;
        }

        @Override
        public void configure(RHSFileResponseObject response, FileInfo fileInfo, PSFileLoaderItem fileItem) {
            // The FileInfo Name becomes the item id, which getAudioRecordsId and deletion use.
            fileItem.setFileId(fileInfo.Name);
            fileItem.setPreview(mOkHttpClient, response, fileInfo);
            // Selectability follows audio edit mode at configure time.
            fileItem.setIsSelectable(isEditModeAudioRecords());

        }
    };
    }

    /**
     * Подгрузка файлов в статическом режиме.
     *
     * @param callback
     * @param isVideoRecord является ли файл видеозаписью.
     */
    private FileLoadingManager<PSFileLoaderItem> getCommonFilesManager(final boolean isVideoRecord, final OnRequestEntityComplete<PSFileLoaderItem> callback) {
        // isVideoRecord is applied before configureCommonItem, so the item lands in the video list
        // and after the archive label.
        return new FileLoadingManager<PSFileLoaderItem>() {

            @Override
            public OnRequestEntityComplete<PSFileLoaderItem> getCallback() {
                return callback;
            }

            @Override
            public PSFileLoaderItem prepareFile() {
                PSFileLoaderItem item = new PSFileLoaderItem(
                        getContext(),
                        mOkHttpClient,
                        mApi,
                        PSFileUtils.FileType.Unknown,
                        getCallback());
                item.setIsLoading(true);
                item.showItemPoint(showItemLeftDot, isDoctorsTheme);
                item.setVideoRecord(isVideoRecord);
                configureCommonItem(item);
                return item;
            }

            @Override
            public void configure(RHSFileResponseObject response, FileInfo fileInfo, PSFileLoaderItem item) {
                item.setFileId(fileInfo.Name);
                item.setPreview(mOkHttpClient, response, fileInfo);
                item.setIsSelectable(isEditModeCommonFiles());
            }
        };
    }

    /**
     * Works in two passes. First it creates and places one placeholder per FileInfo, keeping the
     * input order; then it configures each placeholder with the FileInfo at the same index and a
     * null response. from must not be null.
     */
    private <T extends PSFileLoaderItem> void loadFiles(OkHttpClient client, List<FileInfo> fileInfoList, String from, FileLoadingManager<T> loadingManager) {

        // A null or empty list returns before anything else happens, including the doctorApp
        // settings.
        if (fileInfoList == null || fileInfoList.size() == 0) return;

        // Set before the placeholders are created, because configureCommonItem reads it for each
        // item.
        if (from.equals("doctorApp"))
            mFileNameEditable = false;

        // The whole loader becomes visible as soon as there is something to load.
        toggleFileLoader(true);

        ArrayList<T> files = new ArrayList<>();
        for (FileInfo info : fileInfoList) {
            files.add(loadingManager.prepareFile());
        }

        int ind = 0;
        for (FileInfo info : fileInfoList) {
            loadingManager.configure(null, info, files.get(ind));
            ind++;
        }

        // Re-applies both edit modes to the new items and the add buttons.
        updateEditModeForFiles();

        // For doctorApp sources, both groups end up read-only after loading.
        if(!from.isEmpty() && from.equals("doctorApp"))
            setIsEditMode(false);
    }

    /**
     * Pushes edit mode to each given item; leaving edit mode also hides the item's dot.
     */
    private <T extends PSFileLoaderItem> void setSelectivityOfItems(boolean isSelectable, ArrayList<T> items) {
        if (items != null) {
            for (T item : items) {
                item.setIsEditMode(isSelectable);
                if (!isSelectable)
                    item.hideDot();
            }
        }
    }

    private void updateEditModeForFiles() {
        // Calls the setters with the current values so their side effects on items and buttons run
        // again.
        setIsEditAudioRecords(mIsEditModeAudioRecords);
        setIsEditCommonFiles(mIsEditModeCommonFiles);
    }

    /**
     * Selection mode is on exactly while at least one item in mFiles is selected; the scan stops
     * at the first selected item.
     */
    private void checkEditMode() {
        if (getFiles() != null) {
            for (PSFileLoaderItem item : getFiles()) {
                if (item.getIsSelected()) {
                    if (!getIsSelectedMode()) {
                        setIsSelectedMode(true);
                    }
                    return;
                }
            }
        }
        if (getIsSelectedMode()) {
            setIsSelectedMode(false);
        }
    }


    /**
     * While the archive label exists, removing a non-video file from the common container shifts
     * the label up one slot, so the stored index is decremented; audio records live elsewhere.
     * The item's class decides which container and list it leaves.
     */
    private void removeItemFromView(PSFileLoaderItem item) {
        if (getFiles() != null) {
            getFiles().remove(item);
            if (mCallsLabelPosition > -1) {
                if (!item.isVideoRecord() && !(item instanceof PSFileLoaderRecordItem))
                    mCallsLabelPosition--;
            }
        }

        if (item instanceof PSFileLoaderRecordItem) {
            mLlAudioRecordContainer.removeView(item);
            getJustAudioRecords().remove(item);
        } else {
            mLlCommonFilesContainer.removeView(item);
            getJustCommonFiles().remove(item);
            // Each non-record item sits in only one of these two lists, so removing it from both
            // needs no check of which.
            mJustVideoRecords.remove(item);
        }
    }

    private void setAudioRecordsListeners() {

        // The guard keeps a repeated call from replacing an existing click listener.
        if (!mIvAddRecord.hasOnClickListeners()) {
            mIvAddRecord.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without permission, the system request starts and nothing else happens here;
                    // recording then waits for setSetRecordPermission to be called with the
                    // answer.
                    mHasRecordPermission = requestRecordPermission(PERMISSION_REQUEST_AUDIO_RECORDING);
                    if (mHasRecordPermission) {
                        if (mShowPreRecordQuestion && mConditionCollection != null && !mConditionCollection.isEmpty()) {
                            showPreRecordDialog();
                        } else {
                            // The button stays disabled until the dialog reports done or cancel.
                            mIvAddRecord.setEnabled(false);
                            openRecordDialog();
                        }
                    }
                }
            });
        }
    }

    private void showPreRecordDialog() {
        // Yes disables the button and opens the recorder; the cancel button is given no listener.
        PSCommonUtils.showAlertDialog(getContext(), null,
                mPreRecordQuestion, null,
                getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIvAddRecord.setEnabled(false);
                        openRecordDialog();
                    }
                },
                getResources().getString(R.string.audio_record_dialog_cancel), null);
    }

    private void openRecordDialog() {
        // Each call creates a new dialog using FileController's client rather than mOkHttpClient;
        // the dialog calls back onRecordedDone or onRecordCancel on this view.
        mAudioRecordDialog = new PSAudioRecordDialog(getContext(), FileController.getClient());
        // The timestamp keeps recording names distinct between calls and replaces the name given
        // to initialize.
        mRecordName = "audio_temp_file_" + System.currentTimeMillis();
        try {
            mAudioRecordDialog.show(mRecordName, PSFileLoader.this);
            if (mRecordDialogShowEvent != null) {
                mRecordDialogShowEvent.onShow();
            }
        } catch (IOException e) {
            // A failure to start is reported through onRecordFail only when an AudioRecordEvent
            // was set.
            if (mAudioRecordEventListener != null)
                mAudioRecordEventListener.onRecordFail(e);
        }
    }

    /**
     * Returns true if any item in mFiles is marked as video, which decides whether the archive
     * label survives bulk deletion.
     */
    private boolean isExistingVideoArchive() {
        if (getFiles() != null) {
            for (PSFileLoaderItem item : getFiles()) {
                if (item.isVideoRecord())
                    return true;
            }
        }
        return false;
    }

    private void showMedicalResearchesGroup() {
        mMedResearchGroup.setVisibility(VISIBLE);
    }

    /**
     * Builds a new bold 16dp label with a top margin, appends it to the common container and
     * stores its child index.
     */
    private void addRecordsLabel() {
        Resources res = getResources();
        mArchiveCalls = new TextView(mContext);
        mArchiveCalls.setText(res.getString(R.string.file_loader_archive_records));
        mArchiveCalls.setTextColor(res.getColor(R.color.file_loader_title_color));
        mArchiveCalls.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        mArchiveCalls.setTypeface(mArchiveCalls.getTypeface(), Typeface.BOLD);
        setMarginArchiveCalls(true);
        if (mLlCommonFilesContainer != null) {
            mLlCommonFilesContainer.addView(mArchiveCalls);
            // The index is that of the last child at the moment of adding, for example 2 when two
            // files are already present.
            mCallsLabelPosition = mLlCommonFilesContainer.getChildCount() - 1;
        }
    }

    private void setMarginArchiveCalls(boolean fromTop) {
        if (mArchiveCalls != null) {
            // Margins are 30dp left, 20dp bottom, and 20dp or 0 top, each converted to pixels by
            // PSCommonUtils.
            int top = fromTop ? PSCommonUtils.convertDpToPixels(20) : 0;
            LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(
                    PSCommonUtils.convertDpToPixels(30),
                    top,
                    0,
                    PSCommonUtils.convertDpToPixels(20));
            mArchiveCalls.setLayoutParams(layoutParams);
        }
    }

    private void removeRecordsLabel() {
        // Resetting the index to -1 makes later adds append normally and stops removals from
        // adjusting it.
        if (mArchiveCalls != null) {
            if (mLlCommonFilesContainer != null) {
                mLlCommonFilesContainer.removeView(mArchiveCalls);
                mCallsLabelPosition = -1;
            }
            mArchiveCalls = null;
        }
    }

    private TextView mArchiveCalls;
    /**
     * -1 means there is no archive label in the common container.
     */
    private int mCallsLabelPosition = -1;

    private void setMarginllFiles(boolean fromTop) {
        if (mLlCommonFilesContainer != null) {
            int top = fromTop ? PSCommonUtils.convertDpToPixels(19) : 0;
            // The cast requires the container's params to be LinearLayout params, which is what
            // LayoutParams refers to here.
            LayoutParams params = (LayoutParams) mLlCommonFilesContainer.getLayoutParams();
            params.setMargins(0, top, 0, 0);
            mLlCommonFilesContainer.setLayoutParams(params);
        }
    }

    /**
     * Менеджер загрузки файлов: создаёт элемент списка и настраивает его по данным файла.
     *
     * @param <T> тип элемента: PSFileLoaderRecordItem для аудио или PSFileLoaderItem для прочих файлов.
     */
    private static abstract class FileLoadingManager<T extends PSFileLoaderItem> {
        /**
         * Called once per FileInfo in the second pass; loadFiles passes a null response.
         */
        public abstract void configure(RHSFileResponseObject response, FileInfo fileInfo, T fileItem);

        /**
         * The callback handed to each item created by prepareFile.
         */
        public abstract OnRequestEntityComplete<T> getCallback();

        /**
         * Creates, registers and places one loading placeholder.
         */
        public abstract T prepareFile();
    }

    /**
     * Holds the matches of the current search; showFiles replaces it with a new empty list after
     * displaying them.
     */
    private ArrayList<PSFileLoaderItem> mSearchedFiles = new ArrayList<>();

    private void showFiles(ArrayList<PSFileLoaderItem> files) {
        if (files != null) {
            // An empty result shows the no-results text and adds nothing.
            if (files.size() == 0)
                mEmptySearchResultTextView.setVisibility(VISIBLE);
            else {
                mEmptySearchResultTextView.setVisibility(GONE);
                for (PSFileLoaderItem file : files) {
                    if (!(file instanceof PSFileLoaderRecordItem))
                        mLlCommonFilesContainer.addView(file);
                }
            }
            mSearchedFiles = new ArrayList<>();
        }
    }

    /**
     * Static, so one count is shared by every PSFileLoader. Only AudioRecordEvent listeners
     * increment and decrement it, and init and clearInstance reset it.
     */
    private static final AtomicInteger loadingCounter = new AtomicInteger(0);

    private void sendFileDeletedEvent(String linkedFileGuid){
        if (linkedFileGuid != null) {
            // Sent through LocalBroadcastManager, so only receivers in this app process registered
            // for this action get the deleted id.
            Intent intent = new Intent("ru.medotrade.mobile.patientdoctis.deletefile");
            intent.putExtra("EXTRA_DELETED_FILE_GUID", linkedFileGuid);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    /**
     * Re-attaches to every tracked item the same selection listener that the configure methods
     * set.
     */
    private void setListenersForItems() {
        if (getFiles() != null) {
            for (PSFileLoaderItem item : getFiles()) {
                item.setEventListener(new PSFileLoaderItem.FileLoaderItemEvent() {
                    @Override
                    public void onSelectionChanged(PSFileLoaderItem file) {
                        if (mSelectedChangedEventListener != null) {
                            mSelectedChangedEventListener.OnItemSelectionChanged(file, file.getIsSelected());
                        }
                        checkEditMode();
                    }
                });
            }
        }
    }

    // Permission request values
    private static final int PERMISSION_REQUEST_AUDIO_RECORDING = 1301;

    /**
     * Запрашивает разрешение на запись аудио, если оно ещё не предоставлено.
     *
     * @param requestCode желаемый код запроса разрешения.
     * @return true, если разрешения уже предоставлены
     */
    public boolean requestRecordPermission(int requestCode) {
        // Returns true only if recording permission is already granted. Otherwise it starts the
        // system request on the hosting activity and returns false, and the answer goes to that
        // activity's result callback.
        boolean hasRecordPermission = true;

        List<String> needRequest = new ArrayList<>();

        if (!doesHasRecordPermission(mContext)) {
            needRequest.add(Manifest.permission.RECORD_AUDIO);
        }


        if (needRequest.size() > 0) {
            hasRecordPermission = false;

            String[] permissionRequest = new String[needRequest.size()];
            permissionRequest = needRequest.toArray(permissionRequest);
            // The cast requires the context to be an AppCompatActivity.
            ActivityCompat.requestPermissions(((AppCompatActivity)mContext), permissionRequest, requestCode);
        }

        return hasRecordPermission;
    }

    /**
     * A static check against the given context, usable without a loader instance.
     */
    public static boolean doesHasRecordPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

}
