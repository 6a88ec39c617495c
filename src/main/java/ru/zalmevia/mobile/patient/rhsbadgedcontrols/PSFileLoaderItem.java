/*
 * A list-row view that shows one file (a preview icon, name, extension, date and size) and runs
 * that file's lifecycle against the file API: upload, image preview download, full download,
 * rename, delete and selection. Upload runs saveFile, then onSaveComplete, then
 * setFilePreviewImage. That path fetches a scaled copy only for images, then goes through
 * onPreviewSuccess and fillData to the setters that fill the text views. Every failure goes
 * through onFail, which reports to the callback and shows the error icon. The mFile, mFileInfo,
 * mFileId and the loading and selection flags are shared by all of these paths, and a rename must
 * update the cached files before mFileInfo changes.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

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
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils.FileType;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSScaleHelper;

/**
 * Every constructor calls init, which casts getContext() to Activity to inflate the layout, so the
 * view must be created with an Activity context.
 */
public class PSFileLoaderItem extends LinearLayout {
    /**
     * Pattern used to write CreateDate in fillFileInfo and onSaveComplete, and to parse it in the
     * DATE comparator.
     */
    private final static String FORMAT_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Short pattern used only for the date text shown in the row; setDate converts the stored full
     * date string into it.
     */
    private final static String FORMAT_DATE = "dd.MM.yy";

    /**
     * Starts true. setIsLoading(false) only brings the dot back while it is true, and
     * setIsSelectedMode only swaps the selection icons while it is true.
     */
    private boolean mIsEditMode = true;
    /**
     * Metadata for the file. It is built from mFile by fillFileInfo or handed in by setPreview.
     * isFileLoaded and updateLocalFile dereference it, so they need it set first.
     */
    private FileInfo mFileInfo;
    protected RelativeLayout mRlMain;
    private LinearLayout mLlMain;
    private FrameLayout mFlDotContainer;
    private ImageView mIvDot;
    protected ImageView mIvDeleteFile;
    private ImageView mIvSelected;
    private ImageView mIvUnselected;
    private ImageView mIvPreview;
    private ImageView mIvPreviewAudio;
    private ImageView mIvPreviewVideo;
    private ImageView mIvPreviewText;
    private ImageView mIvPreviewUnknown;
    private ImageView mIvPreviewError;
    private PSImageView mPsPreloader;
    protected TextView mTvError;
    protected TextView mTvName;
    protected TextView mTvExtension;
    protected TextView mTvSize;
    protected TextView mTvDate;
    protected RelativeLayout mFlImagePreviewContainer;
    protected EditText mEtEditableName;
    private View mBorderTop;
    private View mBorderBottom;

    /**
     * Keeps setFileType from decoding the local image again each time the type is reapplied.
     */
    private boolean mIsPreviewAttached = false;
    protected OkHttpClient mOkHttpClient;
    private String mDate;
    private FileDeletedEvent mFileDeletedEvent;
    private String mSize;
    private String mExtension;
    private String mName;
    private FileCategory mFileCategory;
    private File mFile;
    /**
     * Server id of the file. fillData stores its fileName argument here, so the FileInfo Name
     * field carries the id. deleteFile and saveFileName do nothing useful without it.
     */
    private String mFileId;
    protected RHSJavaApi mApi;
    /**
     * Receives OnStart, OnSuccess and OnFail for the upload and preview requests; onFail and
     * onPreviewSuccess forward to it.
     */
    private OnRequestEntityComplete<PSFileLoaderItem> mCallback;
    /**
     * Selection mode means check icons are shown instead of the dot; mIsSelected is whether this
     * row is the one checked.
     */
    private boolean mIsSelectedMode;
    private boolean mIsSelected;
    private FileType mFileType;
    private boolean mIsError;
    private boolean mIsLoading;
    private FileLoaderItemEvent mFileLoaderItemEventListener;
    private boolean mIsVideoRecord;
    private boolean mIsSelectable;
    /**
     * False by default, so a long press does nothing until setNameEditable(true) is called.
     */
    private boolean mNameEditable;
    /**
     * Timeline views looked up on first use in showItemPoint rather than in init.
     */
    private ImageView mLeftDot;
    private View mTopVertLine;
    private View mBottomVertLine;

    /**
     * The layout constructors leave the API and the HTTP client null, so init starts no upload.
     */
    public PSFileLoaderItem(Context context) {
        super(context);
        init();
    }

    public PSFileLoaderItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PSFileLoaderItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The fields are assigned before init because init starts saveFile as soon as it sees both
     * mFile and mOkHttpClient. The callback then receives that upload's start, success and
     * failure.
     */
    public PSFileLoaderItem(Context context,
                            OkHttpClient okHttpClient,
                            RHSJavaApi api, FileCategory fileCategory,
                            File file, OnRequestEntityComplete<PSFileLoaderItem> callback) {
        super(context);
        mOkHttpClient = okHttpClient;
        mApi = api;
        mFileCategory = fileCategory;
        mFile = file;
        mCallback = callback;
        init();
    }

    /**
     * setFileType runs after init because it needs the inflated preview views. With no file, an
     * Image type shows the empty preview view.
     */
    public PSFileLoaderItem(Context context, OkHttpClient okHttpClient,
                            RHSJavaApi api, FileType type, OnRequestEntityComplete<PSFileLoaderItem> callback) {
        super(context);
        mOkHttpClient = okHttpClient;
        mApi = api;
        mCallback = callback;
        init();
        setFileType(type);
    }

    /**
     * The context comes from the API configuration. mApi can be assigned after init because mFile
     * is still null there, so init makes no request. The metadata and preview drawable come from
     * the message, and the callback gets OnSuccess at once with a null response.
     */
    public PSFileLoaderItem(OkHttpClient okHttpClient, RHSJavaApi api, PSPubnubMessage message,
                            String appType, OnRequestEntityComplete<PSFileLoaderItem> callback) {
        super(api.getConfiguration().getContext());
        mOkHttpClient = okHttpClient;
        init();
        mApi = api;
        mFile = message.getFile();
        fillData(message.getFilePreview(), message.getFileId(), message.getFileName(),
                message.getExtension(), message.getFileDate(), message.getFileSize());
        //в приложении врача точка выбора не показывается
        if (appType != null && "doctorApp".equals(appType)) {
            mIvDot.setVisibility(GONE);
        }
        if (callback != null) {
            callback.OnSuccess(null, this);
        }
    }

    public File getFile() {
        return mFile;
    }

    public String getFileId() {
        return mFileId;
    }

    public void setFileId(String fileId) {
        mFileId = fileId;
    }

    public ImageView getPreview() {
        return mIvPreview;
    }

    public boolean getIsSelectable() {
        return mIsSelectable;
    }

    /**
     * Listeners are cleared and reattached each time. clearEventListeners only touches the root
     * view and the three selection icons, so rename and delete handlers stay wired either way. A
     * non-selectable row hides the dot and collapses its container.
     */
    public void setIsSelectable(boolean isSelectable) {
        mIsSelectable = isSelectable;
        clearEventListeners();
        if(mIsSelectable) {
            setEventListeners();
            mIvDot.setVisibility(VISIBLE);
            mFlDotContainer.setVisibility(VISIBLE);
        } else  {
            mIvDot.setVisibility(INVISIBLE);
            mFlDotContainer.setVisibility(GONE);
        }
    }

    public boolean getIsEditMode() {
        return mIsEditMode;
    }

    public void setIsEditMode(boolean editMode) {
        mIsEditMode = editMode;
    }

    public String getDate() {
        return mDate;
    }

    /**
     * Keeps the raw string for getDate and the comparators, and shows only the reformatted short
     * date.
     */
    public void setDate(String date) {
        mDate = date;
        Calendar dateCal = PSDateUtils.dateStringToCalendar(date);
        date = PSDateUtils.calendarToDateStringWithFormat(dateCal, FORMAT_DATE);
        mTvDate.setText(date);
    }

    public String getSize() {
        return mSize;
    }

    public void setSize(String size) {
        mSize = size;
        mTvSize.setText(size);
    }

    public String getExtension() {
        return mExtension;
    }

    /**
     * The extension is upper-cased with dots removed, so ".jpg" is stored and shown as "JPG". A
     * null value throws.
     */
    public void setExtension(String extension) {
        extension = extension.toUpperCase().replace(".", "");
        mExtension = extension;
        mTvExtension.setText(extension);
    }

    public String getFileName() {
        return mName;
    }

    /**
     * Without mFileInfo, the info is first built from mFile, which must then be non-null. The
     * shown and stored name comes from PSFileUtils.getFileNameWithoutExt. OriginName gets the
     * extension back in lower case with dots removed, so an Extension of ".PDF" makes it end in
     * ".pdf".
     */
    public void setFileName(String name) {
        if(mFileInfo == null) {
            fillFileInfo();
        }
        String nameUpdated = PSFileUtils.getFileNameWithoutExt(name, mFileInfo.Extension);
        mName = nameUpdated;
        mFileInfo.OriginName = nameUpdated;
        if(mFileInfo.Extension != null) {
            mFileInfo.OriginName += "." + mFileInfo.Extension.toLowerCase().replace(".", "");
        }
        mTvName.setText(nameUpdated);
    }

    public FileType getFileType() {
        return mFileType;
    }

    /**
     * A null type throws in the switch. Each branch shows exactly one preview view. Only Image
     * loads the local file's pixels, and only once.
     */
    public void setFileType(FileType type) {
        mFileType = type;
        switch (type) {
            case Image:
                if(getFile() != null && !mIsPreviewAttached) {
                    mIvPreview.setImageDrawable(Drawable.createFromPath(getFile().getPath()));
                    mIsPreviewAttached = true;
                }
                setPreviewVisible(mIvPreview);
                break;
            case Audio:
                setPreviewVisible(mIvPreviewAudio);
                break;
            case Video:
                setPreviewVisible(mIvPreviewVideo);
                break;
            case Text:
                setPreviewVisible(mIvPreviewText);
                break;
            case Unknown:
                setPreviewVisible(mIvPreviewUnknown);
                break;
        }
    }

    public boolean isIsError() {
        return mIsError;
    }

    /**
     * Returns the current loading flag without changing anything.
     */
    public boolean setIsLoading() {
        return mIsLoading;
    }

    /**
     * While loading, the error text view shows the loading message and the preloader replaces the
     * preview. Turning loading off restores the text views but picks no preview; callers pick it
     * through fillData or setPreviewVisible. The dot comes back only outside selection mode and in
     * edit mode.
     */
    public void setIsLoading(boolean isLoading) {
        mIsLoading = isLoading;
        if(isLoading) {
            mTvError.setVisibility(VISIBLE);
            mTvError.setText(getResources().getString(R.string.file_loader_item_loading));
            mIvDot.setVisibility(GONE);
            mTvName.setVisibility(GONE);
            mTvExtension.setVisibility(GONE);
            mTvDate.setVisibility(GONE);
            mTvSize.setVisibility(GONE);
            setPreviewVisible(mPsPreloader);
        } else {
            mTvError.setVisibility(GONE);
            mTvName.setVisibility(VISIBLE);
            mTvExtension.setVisibility(VISIBLE);
            mTvDate.setVisibility(VISIBLE);
            mTvSize.setVisibility(VISIBLE);
            if(!getIsSelectedMode() && getIsEditMode())
                mIvDot.setVisibility(VISIBLE);
        }
        mPsPreloader.showLoading(isLoading);
    }

    /**
     * Replaces the file details with the error text and the error preview icon.
     */
    public void setIsError() {
        mIsError = true;
        mTvName.setVisibility(GONE);
        mTvExtension.setVisibility(GONE);
        mTvDate.setVisibility(GONE);
        mTvSize.setVisibility(GONE);
        mTvError.setVisibility(VISIBLE);
        mTvError.setText(R.string.file_resource_item_error_loading);
        setPreviewVisible(mIvPreviewError, mIsError);
    }

    public Boolean getIsSelectedMode() {
        return mIsSelectedMode;
    }

    /**
     * Ignored when unchanged or while loading. The flag is not stored during loading, so a later
     * call applies it. In edit mode, entering shows the empty check icon and leaving restores the
     * dot.
     */
    public void setIsSelectedMode(boolean isSelectedMode) {
        if(mIsSelectedMode == isSelectedMode) return;

        if (!mIsLoading) {
            mIsSelectedMode = isSelectedMode;
            if (getIsEditMode()) {
                if (isSelectedMode) {
                    setSelectionVisible(mIvUnselected);
                } else {
                    setSelectionVisible(mIvDot);
                }
            }
        }
    }

    public boolean getIsSelected() {
        return mIsSelected;
    }

    /**
     * Same guards as setIsSelectedMode. The listener is notified only on a real change, after the
     * icon and background tint are updated.
     */
    public void setIsSelected(boolean isSelected) {
        if(mIsSelected == isSelected) return;

        if (!mIsLoading) {
            this.mIsSelected = isSelected;
            if (isSelected) {
                setSelectionVisible(mIvSelected);
                mLlMain.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.fileLoaderItemBackgroundSelectedColor));
            } else {
                setSelectionVisible(mIvUnselected);
                mLlMain.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
            }
            if (mFileLoaderItemEventListener != null)
                mFileLoaderItemEventListener.onSelectionChanged(PSFileLoaderItem.this);
        }
    }

    /**
     * Checks the local cache path built from OriginName, CreateDate and Extension; mFileInfo must
     * be set.
     */
    public boolean isFileLoaded() {
        File cachedFile = PSFileUtils.getCachedFile(mFileInfo.OriginName, PSDateUtils.dateStringToCalendarWithTime(mFileInfo.CreateDate), mFileInfo.Extension);
        return cachedFile.exists();
    }

    public FileInfo getFileInfo() {
        return mFileInfo;
    }

    public boolean isVideoRecord() {
        return mIsVideoRecord;
    }

    public void setVideoRecord(boolean videoRecord) {
        mIsVideoRecord = videoRecord;
    }

    public void hideDot() {
        mIvDot.setVisibility(INVISIBLE);
    }

    public void setFileDeletedEvent(FileDeletedEvent fileDeletedEvent) {
        mFileDeletedEvent = fileDeletedEvent;
    }

    /**
     * Used for files already on the server. A null fileInfo changes nothing, not even the loading
     * state. No local file is passed, so only images make a request.
     */
    public void setPreview(final OkHttpClient okHttpClient, final RHSFileResponseObject objResponse,
                           FileInfo fileInfo) {
        mOkHttpClient = okHttpClient;
        if(fileInfo != null) {
            setIsLoading(true);
            mFileInfo = fileInfo;
            setFilePreviewImage(okHttpClient, objResponse, null, fileInfo.Name, fileInfo.OriginName,
                    fileInfo.CreateDate, fileInfo.Extension, fileInfo.MimeType, fileInfo.TotalSize);
        }
    }

    /**
     * Downloads the whole file: a null FileFormat here against a scale in the preview path, and
     * the real TotalSize against 0. The callback receives an empty error string on success and the
     * error text on failure.
     */
    public void loadFullFile(OkHttpClient okHttpClient,
                             final String createdDate, final FileInfo fileInfo,
                             final FileLoadedEvent callback) {
        setIsLoading(true);
        mOkHttpClient = okHttpClient;
        mApi
                .File()
                .GetFile(okHttpClient, this.getContext(),
                        createdDate, "",
                        fileInfo.Extension.toLowerCase(), fileInfo.CreateDate, fileInfo.TotalSize, null, new OnRequestFileComplete() {
                            @Override
                            public void OnSuccess(RHSFileResponseObject objResponse, File file) {
                                super.OnSuccess(objResponse, file);
                                // mFile is set before fillData and replaced afterwards by the
                                // validated cache path. updateSelectivity follows because
                                // setIsLoading(false) may have shown the dot on a row that is not
                                // selectable.
                                PSFileLoaderItem.this.mFile = file;
                                setIsLoading(false);
                                fillData(fileInfo.Name, fileInfo.OriginName, fileInfo.Extension,
                                        fileInfo.CreateDate, fileInfo.MimeType, fileInfo.TotalSize);
                                PSFileLoaderItem.this.mFile = PSFileUtils.validateCachedFile(fileInfo.Name, fileInfo.OriginName,
                                        PSDateUtils.dateStringToCalendarWithTime(fileInfo.CreateDate), fileInfo.Extension);
                                updateSelectivity();
                                if (callback != null) callback.loadedFullFile(getInstance(), "");
                            }

                            @Override
                            public void OnFail(RHSFileResponseObject objResponse, String error) {
                                super.OnFail(objResponse, error);
                                // Attaching fileInfo makes onFail keep the row's metadata instead
                                // of blanking it; objResponse must be non-null here.
                                objResponse.fileInfo = fileInfo;
                                onFail(objResponse, error);
                                setIsLoading(false);
                                fillData(fileInfo.Name, fileInfo.OriginName, fileInfo.Extension,
                                        fileInfo.CreateDate, fileInfo.MimeType, fileInfo.TotalSize);

                                if (callback != null) callback.loadedFullFile(getInstance(), error);
                            }

                            @Override
                            public void OnStart(RHSFileResponseObject obj, AsyncTaskBase asyncTask) {
                            }

                            @Override
                            public void OnResponseReceived(RHSFileResponseObject objResponse) {

                            }
                        }

                );
    }

    /**
     * fillFileInfo builds the metadata from the local file first, so mFile must be non-null. Start
     * events go straight to mCallback.
     */
    public void saveFile(final OkHttpClient okHttpClient) {
        mOkHttpClient = okHttpClient;
        setIsLoading(true);
        fillFileInfo();
        mApi.File()
                .Save(okHttpClient, mFileCategory, mFile, new OnFileCreated() {
                    @Override
                    public void OnStart(RHSFileResponseObject obj, AsyncTaskBase asyncTask) {
                        if(mCallback != null) {
                            mCallback.OnStart(obj, asyncTask);
                        }
                    }

                    @Override
                    public void OnSuccess(RHSFileResponseObject objResponse, String idFile) {
                        super.OnSuccess(objResponse, idFile);
                        // onSaveComplete reads mFile's name, path and length, so it is skipped
                        // when mFile has been cleared.
                        if (mFile != null) {
                            onSaveComplete(okHttpClient, objResponse, idFile);
                        }
                    }

                    @Override
                    public void OnFail(RHSFileResponseObject objResponse, String errorMessage) {
                        super.OnFail(objResponse, errorMessage);
                        onFail(objResponse, errorMessage);
                    }
                });
    }

    /**
     * Does nothing without an API or a file id. Results go only to mFileDeletedEvent; this view
     * does not remove itself.
     */
    public void deleteFile(OkHttpClient okHttpClient) {
        mOkHttpClient = okHttpClient;
        if (mApi != null && mFileId != null) {
            mApi.File()
                    .Delete(okHttpClient, mFileId, new OnRequestComplete() {
                        @Override
                        public void OnSuccess(RHSResponseObject objResponse) {
                            super.OnSuccess(objResponse);
                            if(mFileDeletedEvent != null) {
                                mFileDeletedEvent.onSuccess();
                            }
                        }

                        @Override
                        public void OnFail(RHSResponseObject objResponse, String error) {
                            super.OnFail(objResponse, error);
                            if(mFileDeletedEvent != null) {
                                mFileDeletedEvent.onFail(error);
                            }
                        }
                    });
        }
    }

    public void setFile(File file) {
        mFile = file;
    }

    public void setEventListener(FileLoaderItemEvent eventListener) {
        mFileLoaderItemEventListener = eventListener;
    }

    public void setOnImagePreviewListener(View.OnClickListener listener) {
        if(mFlImagePreviewContainer != null)
            mFlImagePreviewContainer.setOnClickListener(listener);
    }

    public void setBorder(BorderSide side) {
        switch (side) {
            case None:
                mBorderTop.setVisibility(View.INVISIBLE);
                mBorderBottom.setVisibility(View.INVISIBLE);
                break;
            case Top:
                mBorderTop.setVisibility(View.VISIBLE);
                mBorderBottom.setVisibility(View.INVISIBLE);
                break;
            case Bottom:
                mBorderBottom.setVisibility(View.VISIBLE);
                mBorderTop.setVisibility(View.INVISIBLE);
                break;
            case Both:
                mBorderBottom.setVisibility(View.VISIBLE);
                mBorderTop.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void setCheckIcon(Drawable checkIcon) {
        if(mIvSelected != null) {
            mIvSelected.setImageDrawable(checkIcon);
        }
    }

    /**
     * Drops the selection and delete listeners so the row stops calling out; mCallback is kept.
     */
    public void clearInstance() {
        mFileLoaderItemEventListener = null;
        mFileDeletedEvent = null;
    }

    public void clickOnPreview() {
        if(mFlImagePreviewContainer != null)
            mFlImagePreviewContainer.callOnClick();
    }

    /**
     * Back pressed while the keyboard is up clears focus from the rename field. The focus listener
     * then leaves edit mode without saving.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            mEtEditableName.clearFocus();
        }
        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * Builds the preview request from the uploaded local file. The server id goes in as the file
     * name and the current time as the create date in FORMAT_DATE_TIME. The extension comes from
     * the name, the MIME type is guessed from the path, and the size is the byte length.
     */
    protected void onSaveComplete(OkHttpClient okHttpClient,
                                  RHSFileResponseObject objResponse, String idFile) {
        mOkHttpClient = okHttpClient;
        setFilePreviewImage(okHttpClient, objResponse, mFile, idFile, mFile.getName(),
                PSDateUtils.calendarToDateStringWithFormat(Calendar.getInstance(), FORMAT_DATE_TIME), getFileExtension(mFile),
                URLConnection.guessContentTypeFromName(mFile.getPath()), mFile.length());
    }

    /**
     * mFile is replaced only when a downloaded file arrives, so non-image uploads keep the local
     * file. The fields are filled before the callback runs, and loading is cleared last.
     */
    protected void onPreviewSuccess(RHSFileResponseObject objResponse, File file,
                                    String fileName, String originName, String extension,
                                    String createDate, String mimetype, long totalSize) {
        if(file != null) {
            mFile = file;
        }
        fillData(fileName, originName, extension, createDate, mimetype, totalSize);

        if(mCallback != null) {
            mCallback.OnSuccess(objResponse, this);
        }

        setIsLoading(false);
    }

    /**
     * fileName is the server id and originName the display name. setFileType picks the preview
     * from the MIME type, which also hides the preloader.
     */
    protected void fillData(String fileName, String originName, String extension,
                            String createDate, String mimetype, long totalSize) {
        setFileId(fileName);
        setFileName(originName);
        setExtension(extension);
        setDate(createDate);
        setFileType(PSFileUtils.parseMimeType(mimetype));
        setSize(PSFileUtils.getFormattedFileSize(totalSize));
        this.postInvalidate();
    }

    /**
     * The message path already has a preview drawable and a formatted size, so no MIME parsing or
     * size formatting is done.
     */
    private void fillData(Drawable drawablePreview, String fileName, String originName,
                            String extension, String createDate, String totalSize) {
        setFileId(fileName);
        setFileName(originName);
        setExtension(extension);
        setDate(createDate);
        mIvPreview.setImageDrawable(drawablePreview);
        setPreviewVisible(mIvPreview);
        setSize(totalSize);
    }

    /**
     * Only Image MIME types make a request, for a copy scaled to the screen via PSScaleHelper with
     * size 0. Every other type goes straight to onPreviewSuccess with the file passed in.
     */
    private void setFilePreviewImage(final OkHttpClient okHttpClient,
                                     final RHSFileResponseObject objResponse, File file,
                                     final String fileName, final String originName,
                                     final String createDate, final String extension,
                                     final String mimetype, final long totalSize) {
        mOkHttpClient = okHttpClient;
        FileType fileType = PSFileUtils.parseMimeType(mimetype);
        if(fileType == FileType.Image) {
            final FileFormat fileFormat = PSScaleHelper.getScale(this.getContext());
            mApi
                    .File()
                    .GetFile(okHttpClient, this.getContext(), fileName,
                            originName, extension.toLowerCase(),
                            createDate, 0L, fileFormat, new OnRequestFileComplete() {
                                @Override
                                public void OnSuccess(RHSFileResponseObject objResponse, File fileScaled) {
                                    super.OnSuccess(objResponse, fileScaled);
                                    onPreviewSuccess(objResponse, fileScaled, fileName,
                                            originName, extension, createDate, mimetype, totalSize);
                                }

                                @Override
                                public void OnFail(RHSFileResponseObject objResponse, String error) {
                                    super.OnFail(objResponse, error);
                                    // Copies the known date, MIME type and size into the server's
                                    // fileInfo, so onFail can still fill the row.
                                    if (objResponse.fileInfo != null) {
                                        objResponse.fileInfo.CreateDate = createDate;
                                        objResponse.fileInfo.MimeType = mimetype;
                                        objResponse.fileInfo.TotalSize = totalSize;
                                    }
                                    onFail(objResponse, error);
                                }

                                @Override
                                public void OnStart(RHSFileResponseObject obj, AsyncTaskBase asyncTask) {
                                    if (mCallback != null) {
                                        mCallback.OnStart(obj, asyncTask);
                                    }
                                }

                                @Override
                                public void OnResponseReceived(RHSFileResponseObject objResponse){
                                }
                            });
        } else {
            onPreviewSuccess(objResponse, file, fileName, originName, extension, createDate,
                    mimetype, totalSize);
        }
    }

    private void setPreviewOverMimeType(String mimetype) {
        FileType fileType = PSFileUtils.parseMimeType(mimetype);
        setFileType(fileType);
    }

    /**
     * Finds all child views once. Starts with the dot as the only visible selection icon, then
     * starts an upload when a file and client were set before init.
     */
    private void init() {
        ((Activity) getContext()).getLayoutInflater()
                .inflate(R.layout.view_file_loader_item, this, true);

        mRlMain = (RelativeLayout) findViewById(R.id.rlMain);
        mLlMain = (LinearLayout) findViewById(R.id.LlMain);

        //DOT CONTAINER
        mFlDotContainer = (FrameLayout) findViewById(R.id.flDotContainer);

        //DOT-SELECTION BLOCK
        mIvDot = (ImageView) findViewById(R.id.ivDot);
        mIvSelected = (ImageView) findViewById(R.id.ivSelected);
        mIvUnselected = (ImageView) findViewById(R.id.ivUnselected);

        //DELETE FILE BUTTON
        mIvDeleteFile = (ImageView) findViewById(R.id.ivDeleteIcon);

        //PRELOADER
        mPsPreloader = (PSImageView)findViewById(R.id.psPreloader);

        //PREVIEW IMAGE BLOCK
        mFlImagePreviewContainer = (RelativeLayout) findViewById(R.id.previewImageViewContainer);
        mIvPreview = (ImageView) findViewById(R.id.ivPreview);
        mIvPreviewAudio = (ImageView) findViewById(R.id.ivPreviewAudio);
        mIvPreviewVideo = (ImageView) findViewById(R.id.ivPreviewVideo);
        mIvPreviewText = (ImageView) findViewById(R.id.ivPreviewText);
        mIvPreviewUnknown = (ImageView) findViewById(R.id.ivPreviewUnknown);
        mIvPreviewError = (ImageView) findViewById(R.id.ivPreviewError);

        //ERROR TEXT
        mTvError = (TextView) findViewById(R.id.tvError);

        //FILE NAME BLOCK
        mTvName = (TextView) findViewById(R.id.tvName);
        mEtEditableName = (EditText) findViewById(R.id.etName);

        //FILE INFO BLOCK
        mTvExtension = (TextView) findViewById(R.id.tvExtension);
        mTvSize = (TextView) findViewById(R.id.tvSize);
        mTvDate = (TextView) findViewById(R.id.tvDate);

        mBorderTop = findViewById(R.id.vBorderTop);
        mBorderBottom = findViewById(R.id.vBorderBottom);

        setSelectionVisible(mIvDot);

        setEventListeners();

        if (mFile != null && mOkHttpClient != null) {
            saveFile(mOkHttpClient);
        }
    }

    /**
     * Sends a local broadcast carrying the file id and new name. Nothing is sent without an id.
     */
    private void sendFileUpdatedEvent(String fileId, String fileName) {
        if (fileId != null) {
            Intent event = new Intent("ru.medotrade.mobile.patientdoctis.updatefile");
            event.putExtra("EXTRA_UPDATED_FILE_GUID", fileId);
            event.putExtra("EXTRA_UPDATED_FILE_NAME", fileName);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(event);
        }
    }

    /**
     * Always replaces mFileInfo. Name is not set here, so the id stays whatever mFileId holds.
     */
    private void fillFileInfo() {
        mFileInfo = new FileInfo();
        mFileInfo.TotalSize = mFile.length();
        mFileInfo.MimeType = URLConnection.guessContentTypeFromName(mFile.getPath());
        mFileInfo.OriginName = mFile.getName();
        mFileInfo.Extension = PSFileUtils.getFileExtension(mFile);
        Calendar cal = Calendar.getInstance();
        mFileInfo.CreateDate = PSDateUtils.calendarToDateStringWithFormat(cal, FORMAT_DATE_TIME);
    }

    /**
     * Looks first for a cache file named by the id and extension, then for the name-and-date cache
     * path. Returns with mFile unchanged when neither exists; otherwise it renames to the new
     * name's cache path and points mFile there.
     */
    private void updateLocalFile(String newName) {
        File cacheFile = new File(FileController.getCacheDirectoryPath()
                + "/" + mFileInfo.Name + "." + mFileInfo.Extension);
        if (!cacheFile.exists()) {
            cacheFile = PSFileUtils.getCachedFile(mFileInfo.OriginName,
                    PSDateUtils.dateStringToCalendarWithTime(mFileInfo.CreateDate),
                    mFileInfo.Extension);
            if (!cacheFile.exists()) return;
        }
        File cacheFileNew = PSFileUtils.getCachedFile(newName,
                PSDateUtils.dateStringToCalendarWithTime(mFileInfo.CreateDate),
                mFileInfo.Extension);
        cacheFile.renameTo(cacheFileNew);
        mFile = cacheFileNew;
    }

    /**
     * Preview files are stored either under OriginName or as base name, underscore, create time in
     * hex, then the lower-case extension. A create time of 255 ms and name "scan" with Extension
     * "PNG" give "scan_ff.png". Returns null when no preview exists or the new name matches.
     */
    private File updatePreviewFile(String newName) {
        String previewFolderPath = RHSJavaApi.getTempFileFolder(getContext());
        String createdDateHex = Long.toHexString(PSDateUtils
                .dateStringToCalendarWithTime(mFileInfo.CreateDate).getTimeInMillis());
        File previewFile = new File(previewFolderPath + "/" + mFileInfo.OriginName);
        if (!previewFile.exists()) {
            previewFile = new File(previewFolderPath + "/"
                    + PSFileUtils.getFileNameWithoutExt(mFileInfo.OriginName, mFileInfo.Extension)
                    + "_" + createdDateHex + "." + mFileInfo.Extension.toLowerCase());
            if (!previewFile.exists()) return null;
        }
        File previewFileNew = new File(previewFolderPath + "/" +
                PSFileUtils.getFileNameWithoutExt(newName, mFileInfo.Extension) +
                "_" + createdDateHex + "." + mFileInfo.Extension.toLowerCase());
        if (previewFile.getName().equals(previewFileNew.getName())) return null;
        previewFile.renameTo(previewFileNew);
        return previewFileNew;
    }

    /**
     * Returns whether the row handled the toggle, which the long-click listener passes on to
     * consume the press. Entering is refused in selection mode. Clearing the text and appending
     * leaves the cursor at the end before selectAll.
     */
    private boolean toggleNameEditMode(boolean isEnabled) {
        if (mNameEditable) {
            if (isEnabled && !mIsSelectedMode) {
                mTvName.setVisibility(INVISIBLE);
                mEtEditableName.setVisibility(VISIBLE);
                mEtEditableName.setText("");
                mEtEditableName.append(mTvName.getText());
                mEtEditableName.requestFocus();
                mEtEditableName.selectAll();
                PSCommonUtils.showSoftInput((Activity) getContext(), mEtEditableName);
                mLlMain.setBackgroundColor(ContextCompat
                        .getColor(getContext(), R.color.fileLoaderItemBackgroundSelectedColor));
            } else {
                mTvName.setVisibility(VISIBLE);
                mEtEditableName.setVisibility(GONE);
                mEtEditableName.clearFocus();
                PSCommonUtils.hideSoftKeyboard((Activity) getContext());
                //убираем выделение
                if (!mIsSelected) {
                    mLlMain.setBackgroundColor(ContextCompat
                            .getColor(getContext(), android.R.color.transparent));
                }
            }
            return true;
        }
        return false;
    }

    /**
     * An empty or unchanged name just closes the editor. On success, the cached and preview files
     * are renamed before setFileName, because they are located through the old OriginName that
     * setFileName overwrites.
     */
    private void saveFileName() {
        final String newName = mEtEditableName.getText().toString();
        if (!newName.isEmpty() && !newName.equals(mName)) {
            mApi.File().SetDisplayName(mFileId, newName, new OnRequestComplete() {
                @Override
                public void OnSuccess(RHSResponseObject objResponse) {
                    super.OnSuccess(objResponse);
                    updateLocalFile(newName);
                    updatePreviewFile(newName);
                    sendFileUpdatedEvent(mFileId, newName);
                    setFileName(newName);
                    toggleNameEditMode(false);
                }

                @Override
                public void OnFail(RHSResponseObject objResponse, String error) {
                    super.OnFail(objResponse, error);
                    PSDialogUtils.doShowErrorFromResult(getContext(), error);
                    toggleNameEditMode(false);
                }
            });
        } else {
            toggleNameEditMode(false);
        }
    }


    /**
     * Protected so a subclass can replace what a long press on the main layout does.
     */
    protected OnLongClickListener getLongClickListener() {
        return new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return toggleNameEditMode(true);
            }
        };
    }

    public void setInitEventListeners() {
        setEventListeners();
    }

    /**
     * Dot taps are ignored while loading. Either check icon toggles the selection. Delete uses
     * whatever client is current at tap time.
     */
    private void setEventListeners() {
        mIvDot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mIsLoading)
                    setSelection();
            }
        });

        mIvSelected.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setIsSelected(!getIsSelected());
            }
        });

        mIvUnselected.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setIsSelected(!getIsSelected());
            }
        });

        mIvDeleteFile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteFile(mOkHttpClient);
            }
        });

        mRlMain.setOnLongClickListener(getLongClickListener());

        mEtEditableName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or the Done action saves. Returning false lets the editor carry on with
                // its default handling.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        actionId == EditorInfo.IME_ACTION_DONE) {
                    saveFileName();
                }
                return false;
            }
        });
        mEtEditableName.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    toggleNameEditMode(false);
                }
            }
        });
    }

    public void setClearEventListeners() {
        clearEventListeners();
    }

    /**
     * Removes the root view's own listeners and the three selection icon handlers; the rename
     * field and delete icon keep theirs.
     */
    private void clearEventListeners() {
        setOnLongClickListener(null);
        setOnClickListener(null);
        mIvDot.setOnClickListener(null);
        mIvSelected.setOnClickListener(null);
        mIvUnselected.setOnClickListener(null);
    }

    /**
     * The first tap enters selection mode and selects this row. Clearing the focused view also
     * ends any open rename through its focus listener. Later taps only toggle the selection.
     */
    private void setSelection() {
        if(!getIsSelectedMode()) {
            //Включаем режим выделения
            setIsSelectedMode(true);
            //Сразу же выбираем данный айтем
            setIsSelected(true);

            View v = ((Activity)getContext()).getWindow().getCurrentFocus();
            if(v != null) {
                PSCommonUtils.hideSoftKeyboard((Activity)getContext());
                //Убираем фокус с инпута
                v.clearFocus();
            }
        } else {
            //Переключаем выделение
            setIsSelected(!getIsSelected());
        }
    }

    /**
     * Leaves exactly one of the dot and the two check icons visible.
     */
    private void setSelectionVisible(View view) {
        mIvDot.setVisibility(View.INVISIBLE);
        mIvSelected.setVisibility(View.INVISIBLE);
        mIvUnselected.setVisibility(View.INVISIBLE);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Takes the text after the last dot; with no dot lastIndexOf is -1, so "README" yields
     * "README" and "a.tar.gz" yields "gz".
     */
    private String getFileExtension(File file) {
        String fileName = file.getName();
        String fileExtension = "";
        try {
            fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
        } catch (Exception e) {}
        return fileExtension;
    }

    /**
     * The image preview is always hidden first. With the flag false, the other previews keep their
     * state.
     */
    private void setPreviewVisible(View view, boolean disableImageView) {
        mIvPreview.setVisibility(View.GONE);
        if(disableImageView) {
            mIvPreviewUnknown.setVisibility(View.GONE);
            mIvPreviewAudio.setVisibility(View.GONE);
            mIvPreviewVideo.setVisibility(View.GONE);
            mIvPreviewText.setVisibility(View.GONE);
            mIvPreviewError.setVisibility(View.GONE);
            mPsPreloader.setVisibility(View.GONE);
        }

        view.setVisibility(VISIBLE);
    }

    private void setPreviewVisible(View view) {
        setPreviewVisible(view, true);
    }

    /**
     * The callback is told first. With server metadata, the row is filled and only flagged as
     * failed; without it, setIsError replaces the details. Either way the error icon is shown and
     * loading ends.
     */
    private void onFail(RHSFileResponseObject objResponse, String error) {
        if(mCallback != null) {
            mCallback.OnFail(objResponse, error);
        }

        if(objResponse != null && objResponse.fileInfo != null) {
            fillData(objResponse.fileInfo.Name, objResponse.fileInfo.OriginName,
                    objResponse.fileInfo.Extension, objResponse.fileInfo.CreateDate,
                    objResponse.fileInfo.MimeType, objResponse.fileInfo.TotalSize);
            mIsError = true;
        } else {
            setIsError();
        }

        setPreviewVisible(mIvPreviewError);
        setIsLoading(false);
    }

    public enum BorderSide {
        None,
        Top,
        Bottom,
        Both
    }

    /**
     * Lets anonymous callbacks pass the outer view.
     */
    public PSFileLoaderItem getInstance() {
        return this;
    }

    /**
     * Reapplies the current selectable state to restore the dot visibility and listeners.
     */
    private void updateSelectivity() {
        setIsSelectable(getIsSelectable());
    }

    public void setNameEditable(boolean enabled) {
        mNameEditable = enabled;
    }

    /**
     * All three comparators need getFileInfo() to be non-null on both items.
     */
    public static class Comparators {

        public static Comparator<PSFileLoaderItem> SIZE = new Comparator<PSFileLoaderItem>() {
            @Override
            public int compare(PSFileLoaderItem o1, PSFileLoaderItem o2) {
                return Long.compare(o1.getFileInfo().TotalSize, o2.getFileInfo().TotalSize);
            }
        };
        /**
         * Orders "image/png" before "video/mp4" by major type, then by subtype, then by
         * OriginName. Each MimeType must contain a slash, since the second part is read.
         */
        public static Comparator<PSFileLoaderItem> TYPE = new Comparator<PSFileLoaderItem>() {
            @Override
            public int compare(PSFileLoaderItem o1, PSFileLoaderItem o2) {
                String[] mime1 = o1.getFileInfo().MimeType.split("/");
                String[] mime2 = o2.getFileInfo().MimeType.split("/");
                int resultType, resultMime;
                resultType = mime1[0].compareTo(mime2[0]);
                if(resultType == 0) {
                    resultMime = mime1[1].compareTo(mime2[1]);
                    if(resultMime == 0){
                        return o1.getFileInfo().OriginName.compareTo(o2.getFileInfo().OriginName);
                    }
                    return resultMime;
                }
                return resultType;
            }
        };
        /**
         * Parses CreateDate with FORMAT_DATE_TIME and orders oldest first.
         */
        public static Comparator<PSFileLoaderItem> DATE = new Comparator<PSFileLoaderItem>(){
            @Override
            public int compare(PSFileLoaderItem o1, PSFileLoaderItem o2) {
                Date date1 = PSDateUtils.stringToDate(o1.getFileInfo().CreateDate, FORMAT_DATE_TIME);
                Date date2 = PSDateUtils.stringToDate(o2.getFileInfo().CreateDate, FORMAT_DATE_TIME);
                return date1.compareTo(date2);
            }
        };

    }

    /**
     * A green dot marks the opposite side and a blue dot the other. Hiding uses INVISIBLE, so the
     * timeline keeps its space in the layout.
     */
    public void showItemPoint(boolean isShow, boolean isOppositeSide) {
        if (mLeftDot == null) {
            mLeftDot = (ImageView) findViewById(R.id.imageViewDot);
        }
        if (mBottomVertLine == null) {
            mBottomVertLine = findViewById(R.id.vertical_line_bottom);
        }
        if (mTopVertLine == null) {
            mTopVertLine = findViewById(R.id.vertical_line_top);
        }

        Drawable drawable = isOppositeSide ? ContextCompat.getDrawable(getContext(), R.drawable.ic_timeline_green)
                : ContextCompat.getDrawable(getContext(), R.drawable.ic_timeline_blue);
        mLeftDot.setImageDrawable(drawable);
        mLeftDot.setVisibility(isShow ? VISIBLE : INVISIBLE);
        mBottomVertLine.setVisibility(isShow ? VISIBLE : INVISIBLE);
        mTopVertLine.setVisibility(isShow ? VISIBLE : INVISIBLE);
    }

    public interface FileLoaderItemEvent {
        void onSelectionChanged(PSFileLoaderItem sender);
    }

    public interface FileDeletedEvent {
        void onSuccess();
        void onFail(String error);
    }

    /**
     * The error is an empty string when the full download succeeded.
     */
    public interface FileLoadedEvent {
        void loadedFullFile(PSFileLoaderItem sender, String error);
    }
}
