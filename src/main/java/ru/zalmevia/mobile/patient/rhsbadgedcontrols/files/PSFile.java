/*
 * Wraps one patient file as a list item. It keeps the server-side FileInfo, derives the display
 * fields from it (name, extension, date, size, type and tags), and moves through the LOADING,
 * READY, EDIT and ERROR states, reporting each change to the attached listeners. A local file is
 * uploaded as soon as it is constructed, and its preview or metadata is loaded after that. A
 * rename goes to the server first; on success the cached copies are renamed and a local broadcast
 * is sent. A full download checks the local file and then the cache before it asks the server.
 * Every network call and getContext goes through mApi, so mApi must be set, by a constructor or by
 * setApiAndClient, before any of them runs.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.files;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import okhttp3.OkHttpClient;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSControllers.FileController;
import ru.zalmevia.mobile.patient.api.RHSEnums.FileCategory;
import ru.zalmevia.mobile.patient.api.RHSEnums.FileFormat;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnFileCreated;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnRequestFileComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSFileResponseObject;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PSPubnubMessage;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.File.FileInfo;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.PSTableDictionary;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSScaleHelper;

public class PSFile extends FMRecyclerItem {
    public interface FileLoaderSelectionEvent {
        void onSelectionChanged(PSFile file);
    }

    public interface FileStateListener {
        void onStateChanged(PSFile file, @State String newState);
    }

    /**
     * The states are plain strings, so they are compared with equals and never with ==.
     */
    public @interface State {
        String ERROR = "ERROR",
                READY = "READY",
                LOADING = "LOADING",
                EDIT = "EDIT";
    }

    public interface FileItemEvents {
        void onFileUpdated(PSFile file, boolean editMode);
        void onPreviewClicked(PSFile file);
        void onFileDeleted(PSFile file);
        void onListUpdated();
    }

    /**
     * A new item starts in LOADING. Only the PubNub constructor begins in READY.
     */
    private @State String mState = State.LOADING;
    private FileStateListener mFileStateListener;
    private FileItemEvents mFileEventsListener;
    private String mSearchQuery;
    private PSTableDictionary[] mTagDictionary;
    /**
     * This is the source of truth for the derived display fields, which fillData copies out of it.
     * The FileType-only constructor leaves it null until setFileInfo is called.
     */
    private FileInfo mFileInfo;
    private FileCategory mFileCategory;
    private String mFileId;
    private PSFileUtils.FileType mFileType;
    private String mName, mSize, mDate, mExtension;
    private boolean mIsSelectable, mIsSelected;
    private boolean mIsSelectedMode;
    private boolean mHighlighted;
    private boolean mFastDeletionMode, mNameEditable;
    private FileLoaderSelectionEvent mSelectionListener;
    private OnRequestEntityComplete mCallback;
    private RHSJavaApi mApi;
    private OkHttpClient mClient;
    private File mFile, mPreviewFile;
    private Drawable mPreview;
    /**
     * Each pair holds a tag id and its dictionary title, and the title is null when the id is
     * missing from the dictionary. This field is filled only while a tag dictionary is set.
     */
    private ArrayList<Pair<Integer, String>> mTags;
    private int appType;

    // локальный файл, который сразу сохраняется на сервере
    public PSFile(File file, RHSJavaApi api, OkHttpClient client, FileCategory fileCategory,
            ArrayList<Integer> tags, OnRequestEntityComplete callback) {
        // The fields must be assigned before fillFileInfo and saveFile run, because both of them
        // read mFile, mFileCategory and mApi. fillData runs before saveFile so that setTags has
        // stored the tags in mFileInfo.Tags, where saveFile takes the first one. The guid passed
        // is null, so the id stays unset until the upload returns one.
        mFile = file;
        mFileCategory = fileCategory;
        mCallback = callback;
        mApi = api;
        mClient = client;
        fillFileInfo();
        fillData(null, file.getName(), mFileInfo.Extension, mFileInfo.CreateDate, mFileInfo.MimeType, file.length(), tags);
        saveFile();
    }

    // файл из PubNub сообщения
    public PSFile(PSPubnubMessage message, OnRequestEntityComplete callback) {
        // fillData later overwrites the name, extension, date and size read from the message with
        // values taken from the local file and the current time. The file id survives because
        // setFileId ignores the null guid. mApi stays null here, so setApiAndClient is needed
        // before any call that goes to the network.
        mFile = message.getFile();
        mFileId = message.getFileId();
        mName = message.getFileName();
        mExtension = message.getExtension();
        mDate = message.getFileDate();
        mSize = message.getFileSize();
        mState = State.READY;
        mCallback = callback;
        fillFileInfo();
        fillData(null, mFile.getName(), mFileInfo.Extension, mFileInfo.CreateDate, mFileInfo.MimeType, mFile.length(),
                new ArrayList<Integer>(Collections.singletonList(message.getTag())));
    }

    public PSFile(PSFileUtils.FileType fileType, OnRequestEntityComplete callback) {
        // Only the type and the callback are set here. mFileInfo, the id and the api stay null
        // until setFileInfo and setApiAndClient are called.
        mFileType = fileType;
        mCallback = callback;
    }

    public void setFileStateListener(FileStateListener listener) {
        mFileStateListener = listener;
    }

    public void setFileEventsListener(FileItemEvents listener) {
        mFileEventsListener = listener;
    }

    public void stopLoading() {
        setState(State.READY);
    }

    public @State String getState() {
        return mState;
    }

    public void setState(@State String newState) {
        // Returning early means the listeners fire only on a real change, so setting READY twice
        // notifies them once.
        if (mState.equals(newState)) return;

        // This flag is true only when the item is entering EDIT, and it is passed to onFileUpdated
        // as its editMode argument.
        boolean shouldUpdateTitlePart = newState.equals(State.EDIT) && !mState.equals(newState);
        mState = newState;
        if (mFileEventsListener != null) mFileEventsListener.onFileUpdated(this, shouldUpdateTitlePart);
        if (mFileStateListener != null) mFileStateListener.onStateChanged(this, newState);
    }

    public void setSearchQuery(String query) {
        mSearchQuery = query;
    }

    public String getSearchQuery() {
        return mSearchQuery;
    }

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public void setApiAndClient(RHSJavaApi api, OkHttpClient client) {
        this.mApi = api;
        this.mClient = client;
    }

    public void setSelectionListener(FileLoaderSelectionEvent listener) {
        mSelectionListener = listener;
    }

    public void setLoadingListener(OnRequestEntityComplete callback) {
        mCallback = callback;
    }

    public void setFastDeletionMode(boolean enabled) {
        mFastDeletionMode = enabled;
    }

    public boolean isFastDeletionMode() {
        return mFastDeletionMode;
    }

    /**
     * Nothing is deleted here. The events listener is only told, and nothing happens if no
     * listener is attached.
     */
    public void removeFile() {
        if (mFileEventsListener != null) {
            mFileEventsListener.onFileDeleted(this);
        }
    }

    public OnRequestEntityComplete getCallback() {
        return mCallback;
    }

    public Drawable getPreviewDrawable() {
        return mPreview;
    }

    public void setPreviewDrawable(Drawable preview) {
        mPreview = preview;
    }

    public File getFile() {
        return mFile;
    }

    public File getPreviewFile() {
        return mPreviewFile;
    }

    public void setFile(File file) {
        mFile = file;
    }

    public FileInfo getFileInfo() {
        return mFileInfo;
    }

    public void setFileInfo(FileInfo fileInfo) {
        mFileInfo = fileInfo;
        // The id, name and the other display fields are rebuilt from the new info. Because
        // setFileId ignores null, an info with a null Name keeps the existing id.
        fillData(fileInfo.Name, fileInfo.OriginName, fileInfo.Extension, fileInfo.CreateDate,
                fileInfo.MimeType, mFileInfo.TotalSize, fileInfo.Tags);
    }

    public FileCategory getFileCategory() {
        return mFileCategory;
    }

    public void setFileCategory(FileCategory fileCategory) {
        mFileCategory = fileCategory;
    }

    public boolean isSelectable() {
        return mIsSelectable;
    }

    public void setIsSelectable(boolean isSelectable) {
        mIsSelectable = isSelectable;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setIsSelected(boolean isSelected) {
        // The selection listener is invoked unconditionally, so setSelectionListener must be
        // called before this method.
        this.mIsSelected = isSelected;
        mSelectionListener.onSelectionChanged(this);
    }

    public boolean isSelectedMode() {
        return mIsSelectedMode;
    }

    public void setIsSelectedMode(boolean enabled) {
        mIsSelectedMode = enabled;
    }

    public boolean isEditMode() {
        return mState.equals(State.EDIT);
    }

    public boolean setIsEditMode(boolean editable) {
        // The state changes only for items whose name is editable. The return value tells the
        // caller whether EDIT or READY was actually applied.
        if (isNameEditable()) {
            setState(editable ? State.EDIT : State.READY);
            return true;
        }
        return false;
    }

    public void setHighlighted(boolean highlighted) {
        mHighlighted = highlighted;
    }

    public boolean isHighlighted() {
        return mHighlighted;
    }

    public boolean isLoading() {
        return mState.equals(State.LOADING);
    }

    public boolean isError() {
        return mState.equals(State.ERROR);
    }

    public PSFileUtils.FileType getFileType() {
        return mFileType;
    }

    public void setFileType(PSFileUtils.FileType fileType) {
        // файлы с длительностью считаются аудио
        if (mFileCategory == FileCategory.AUDIO || (mFileInfo != null &&
                mFileInfo.Properties != null && !mFileInfo.Properties.isEmpty() &&
                (mFileInfo.Properties.get("duration") != null))) {
            mFileType = PSFileUtils.FileType.Audio;
        } else {
            mFileType = fileType;
        }
    }

    public String getFileId() {
        return mFileId;
    }

    public void setFileId(String guid) {
        // A null guid leaves the current id in place. fillData depends on this when it is called
        // with a null guid.
        if (guid != null) {
            mFileId = guid;
        }
    }

    @Override
    public final int getType() {
        return 1;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
        // fillData calls this before setExtension, so the OriginName rewrite uses the extension
        // from an earlier fill. On the very first fill mExtension is still null and OriginName is
        // left unchanged. With the stored extension PDF, OriginName becomes the stem from
        // getFileNameWithoutExt followed by ".PDF".
        if (getFileInfo() != null && getExtension() != null) {
            String shortName = PSFileUtils.getFileNameWithoutExt(name, getExtension());
            shortName += "." + getExtension().toUpperCase();
            getFileInfo().OriginName = shortName;
        }
    }

    public String getExtension() {
        return mExtension;
    }

    public void setExtension(String extension) {
        // The value is normalised to upper case and every dot is removed, so ".jpg" becomes "JPG"
        // and "tar.gz" becomes "TARGZ". The argument must not be null.
        mExtension = extension.toUpperCase().replace(".", "");
    }

    public String getSize() {
        return mSize;
    }

    public void setSize(String totalSize) {
        mSize = totalSize;
    }

    public boolean isNameEditable() {
        return mNameEditable;
    }

    public void setNameEditable(boolean editable) {
        mNameEditable = editable;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public void changeFileName(String newName) {
        updateFileName(newName);
    }

    public void loadPreview() {
        // Image items download a scaled preview, with size 0 and the format chosen by
        // PSScaleHelper, which needs mFileInfo and mApi to be set. The other types have nothing to
        // fetch and only refresh their display fields from mFileInfo. Without mFileInfo the item
        // goes to ERROR.
        if (getFileType() == PSFileUtils.FileType.Image) {
            FileFormat format = PSScaleHelper.getScale(getContext());
            mApi.File().GetFile(mClient, getContext(), getFileId(),
                    mFileInfo.OriginName, mFileInfo.Extension.toLowerCase(),
                    mFileInfo.CreateDate, 0L, format,
                    new OnRequestFileComplete() {
                        @Override
                        public void OnSuccess(RHSFileResponseObject file, File preview) {
                            super.OnSuccess(file, preview);
                            mPreviewFile = preview;
                            // The display fields are rebuilt from mFileInfo, with no server data
                            // applied, before READY is set, so the listeners see the refreshed
                            // fields.
                            fillData(mFileInfo.Name, mFileInfo.OriginName,
                                    mFileInfo.Extension, mFileInfo.CreateDate, mFileInfo.MimeType,
                                    mFileInfo.TotalSize, mFileInfo.Tags);
                            setState(State.READY);
                        }

                        @Override
                        public void OnFail(RHSFileResponseObject file, String error) {
                            super.OnFail(file, error);
                            setState(State.ERROR);
                        }
                    });
        } else if (mFileInfo != null) {
            fillData(mFileInfo.Name, mFileInfo.OriginName, mFileInfo.Extension,
                    mFileInfo.CreateDate, mFileInfo.MimeType, mFileInfo.TotalSize, mFileInfo.Tags);
            setState(State.READY);
        } else {
            setState(State.ERROR);
        }
    }

    public boolean isFileLoaded() {
        return mFile != null && mFile.exists();
    }

    void onPreviewClicked() {
        if (mFileEventsListener != null) mFileEventsListener.onPreviewClicked(this);
    }

    public void openFile() {
        loadFullFile(true);
    }

    public void setTags(ArrayList<Integer> tags) {
        // A null or empty list keeps the previous tags. Otherwise mFileInfo must be non-null,
        // because the list is stored there even when no dictionary is set yet.
        if (tags == null || tags.isEmpty()) return;
        mFileInfo.Tags = tags;

        // Without a dictionary only mFileInfo.Tags is updated. setTagDictionary runs this method
        // again later, so tags that arrive before the dictionary are still resolved.
        if (mTagDictionary != null) {
            ArrayList<Pair<Integer, String>> tagArray = new ArrayList<>();
            for (Integer tag : tags) {
                // A tag id that is not in the dictionary is still added, paired with a null title.
                // Only null entries are skipped.
                if (tag == null) continue;
                String tagValue = null;
                for (PSTableDictionary titleItem : mTagDictionary) {
                    if (titleItem.fk_id == tag) {
                        tagValue = titleItem.fc_title;
                        break;
                    }
                }
                tagArray.add(Pair.create(tag, tagValue));
            }
            // без известных тегов берётся последний тег справочника
            if (tagArray.isEmpty()) {
                PSTableDictionary defaultTag = mTagDictionary[mTagDictionary.length-1];
                tagArray.add(Pair.create((int) defaultTag.fk_id, defaultTag.fc_title));
            }
            mTags = tagArray;
        }
    }

    public void setTagDictionary(PSTableDictionary[] values) {
        mTagDictionary = values;
        if (mFileInfo != null) {
            setTags(mFileInfo.Tags);
        }
    }

    public ArrayList<Pair<Integer, String>> getTags() {
        return mTags;
    }

    private void fillFileInfo() {
        mFileInfo = new FileInfo();
        mFileInfo.TotalSize = mFile.length();
        // guessContentTypeFromName works from the file name only and can return null. The type
        // parse in fillData then receives that null.
        mFileInfo.MimeType = URLConnection.guessContentTypeFromName(mFile.getPath());
        mFileInfo.OriginName = mFile.getName();
        mFileInfo.Extension = PSFileUtils.getFileExtension(mFile);

        // The date recorded is the moment the item is built, not the file's own time. Later cache
        // and preview lookups derive their names from this string.
        Calendar c = Calendar.getInstance();
        mFileInfo.CreateDate = PSDateUtils.calendarToDateStringWithFormat
                (c, "yyyy-MM-dd'T'HH:mm:ss");
    }

    private void callFileStateChangeListener(final @State String state) {
        if (mFileStateListener != null) mFileStateListener.onStateChanged(PSFile.this, state);
    }

    /**
     * The steps run in order: the id, name and extension first, then the type, which reads
     * mFileCategory and mFileInfo.Properties, then the tags, and the formatted size last.
     */
    private void fillData(String guid, String name, String extension, String date, String mimeType,
            long totalSize, ArrayList<Integer> tags) {
        setFileId(guid);
        setName(name);
        setExtension(extension);
        setDate(date);
        setFileType(PSFileUtils.parseMimeType(mimeType));
        setTags(tags);
        setSize(PSFileUtils.getFormattedFileSize(totalSize));
    }

    private void saveFile() {
        // Only the first tag is sent with the upload, and null is sent when there are no tags.
        Integer firstTag = mFileInfo != null && mFileInfo.Tags != null && !mFileInfo.Tags.isEmpty() ?
                mFileInfo.Tags.get(0) : null;
        mApi.File().Save(mClient, mFileCategory, firstTag,
                mFile, new OnFileCreated() {
                    @Override
                    public void OnSuccess(RHSFileResponseObject file, String guid) {
                        super.OnSuccess(file, guid);
                        // The guid is stored before the callback and loadPreview run, because the
                        // preview request is made by this id.
                        setFileId(guid);
                        if (mCallback != null) mCallback.OnSuccess(file, PSFile.this);
                        // The item stays in LOADING until loadPreview moves it to READY or ERROR.
                        loadPreview();
                    }

                    @Override
                    public void OnFail(RHSFileResponseObject file, String error) {
                        super.OnFail(file, error);
                        PSDialogUtils.doShowErrorFromResult(getContext(), error);
                        // The id stays null after a failed upload, so later id-based calls have no
                        // file to refer to.
                        setState(State.ERROR);
                    }
                }
        );
    }

    private Context getContext() {
        // This needs mApi to be non-null.
        return mApi.getConfiguration().getContext();
    }

    private void updateFileName(final String newName) {
        mApi.File().SetDisplayName(mFileId, newName, new OnRequestComplete() {
            @Override
            public void OnSuccess(RHSResponseObject result) {
                super.OnSuccess(result);
                // рассылаем broadcast, что файл переименован
                updateLocalFile(newName);
                File renamedPreview = updatePreviewFile(newName);
                if (renamedPreview != null) mPreviewFile = renamedPreview;
                sendFileUpdatedEvent(mFileId, newName);
                PSFile.this.setName(newName);
                PSFile.this.setState(State.READY);
            }

            @Override
            public void OnFail(RHSResponseObject result, String error) {
                super.OnFail(result, error);
                PSDialogUtils.doShowErrorFromResult(getContext(), error);
                // A failed rename returns the item to READY rather than ERROR, so edit mode ends
                // and the old name is kept.
                PSFile.this.setState(State.READY);
            }
        });
    }

    private void updateLocalFile(String newName) {
        // Two locations are tried: first the file named after the server Name in the cache
        // directory, then the cache entry derived from the original name and creation date. If
        // neither exists, the method returns without changing anything.
        File oldFile = new File(FileController.getCacheDirectoryPath() + "/" +
                mFileInfo.Name + "." + mFileInfo.Extension);
        if (!oldFile.exists()) {
            oldFile = PSFileUtils.getCachedFile(mFileInfo.OriginName,
                    PSDateUtils.dateStringToCalendarWithTime(mFileInfo.CreateDate),
                    mFileInfo.Extension);
            if (!oldFile.exists()) return;
        }
        File newFile = PSFileUtils.getCachedFile(newName,
                PSDateUtils.dateStringToCalendarWithTime(mFileInfo.CreateDate),
                mFileInfo.Extension);
        // The boolean from renameTo is not checked. mFile is pointed at the new path in every
        // case.
        oldFile.renameTo(newFile);
        mFile = newFile;
    }

    private File updatePreviewFile(String newName) {
        String tempFileDir = RHSJavaApi.getTempFileFolder(getContext());
        // Preview names carry the creation time in milliseconds as lowercase hex. For example, 255
        // ms gives "ff", so a stem "scan" with extension JPG becomes "scan_ff.jpg".
        String timeHexString = Long.toHexString(
                PSDateUtils.dateStringToCalendarWithTime(mFileInfo.CreateDate).getTimeInMillis());
        File oldPreviewFile = new File(tempFileDir + "/" + mFileInfo.OriginName);
        if (!oldPreviewFile.exists()) {
            oldPreviewFile = new File(tempFileDir + "/" +
                    PSFileUtils.getFileNameWithoutExt(mFileInfo.OriginName, mFileInfo.Extension)
                            + "_" + timeHexString + "." + mFileInfo.Extension.toLowerCase());
            if (!oldPreviewFile.exists()) return null;
        }

        File newPreviewFile = new File(tempFileDir + "/" +
                PSFileUtils.getFileNameWithoutExt(newName, mFileInfo.Extension)
                + "_" + timeHexString + "." + mFileInfo.Extension.toLowerCase());
        // When the new name maps to the same file, null is returned and the caller keeps the
        // current mPreviewFile.
        if (oldPreviewFile.getName().equals(newPreviewFile.getName())) {
            return null;
        }
        oldPreviewFile.renameTo(newPreviewFile);
        return newPreviewFile;
    }

    private void sendFileUpdatedEvent(String fileId, String newName) {
        // No broadcast is sent for an item that has no server id.
        if (fileId != null) {
            Intent intent = new Intent("ru.medotrade.mobile.patientdoctis.updatefile");
            intent.putExtra("EXTRA_UPDATED_FILE_GUID", fileId);
            intent.putExtra("EXTRA_UPDATED_FILE_NAME", newName);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    public void loadFullFile(final boolean openOnDownloaded) {
        loadFullFile(new OnRequestFileComplete() {
            @Override
            public void OnSuccess(RHSFileResponseObject fileObject, File file) {
                super.OnSuccess(fileObject, file);
                // The file is opened in the system viewer only when the caller asked for it and
                // the downloaded file exists. Download errors show the server's message in a
                // dialog.
                if (openOnDownloaded && file.exists()) {
                    PSFileUtils.openFileInSystem(getContext(), file,
                            getContext().getString(R.string.error_no_file));
                }
            }

            @Override
            public void OnFail(RHSFileResponseObject file, String error) {
                super.OnFail(file, error);
                PSDialogUtils.doShowErrorFromResult(getContext(), error);
            }
        });
    }

    public void loadFullFile(final OnRequestFileComplete cb) {
        // LOADING is set before the checks, so even a local or cache hit notifies the listeners
        // twice: once for LOADING and once for READY.
        setState(State.LOADING);
        // The server is asked only when mFile is missing and the cache has no match. A cache hit
        // sets mFile inside loadCachedFile before the else branch uses it.
        if (!isFileLoaded() && !loadCachedFile()) {
            mApi.File().GetFile(mClient,
                    getContext(),
                    getFileId(),
                    "",
                    mFileInfo.Extension.toLowerCase(),
                    mFileInfo.CreateDate,
                    mFileInfo.TotalSize,
                    null,
                    new OnRequestFileComplete() {
                        @Override
                        public void OnSuccess(RHSFileResponseObject file, File newFile) {
                            // mFile is taken from the validated cache entry keyed by id, name,
                            // date and extension, not from the File handed to this callback. That
                            // File only updates the storage directory.
                            mFile = PSFileUtils.validateCachedFile(getFileId(), mFileInfo.OriginName,
                                    PSDateUtils.dateStringToCalendarWithTime(mFileInfo.CreateDate),
                                    mFileInfo.Extension);
                            PSFileUtils.updateStorageDirectory(getContext(), newFile);
                            // загрузка могла быть остановлена через stopLoading()
                            if (getState().equals(State.LOADING)) {
                                cb.OnSuccess(file, mFile);
                            }
                        }

                        @Override
                        public void OnFail(RHSFileResponseObject file, String error) {
                            cb.OnFail(file, error);
                            setState(State.READY);
                        }

                        @Override
                        public void OnComplete(RHSFileResponseObject obj) {
                            cb.OnComplete(obj);
                            // The return to READY happens here, after the caller's OnComplete, and
                            // not in OnSuccess.
                            setState(State.READY);
                        }

                        @Override
                        public void OnStart(RHSFileResponseObject obj, AsyncTaskBase task) {
                            cb.OnStart(obj, task);
                        }
                    });
        } else {
            // The callback gets a null response object because no request was made.
            cb.OnSuccess(null, mFile);
            setState(State.READY);
        }
    }

    private boolean loadCachedFile() {
        // The cache is looked up by the current display name, the parsed date and the extension,
        // so a rename changes which entry this finds. mFileInfo must be non-null, and the date
        // must parse.
        File file = PSFileUtils.getCachedFile(getName(),
                PSDateUtils.dateStringToCalendarWithTime(getDate()), getFileInfo().Extension);
        if (file.exists()) {
            mFile = file;
            return true;
        }
        return false;
    }
}
