/*
 * A chat attachment view built on an image view: it holds file metadata, shows a rounded preview,
 * and tracks loading, error and deleted states. sendFile uploads through the API and then fills
 * metadata from the local file. loadFile asks for file info, and fillFileInfo then either
 * downloads a scaled image for the preview or shows an icon for the file type. Tapping the preview
 * opens the local or cached file with the system, or first fetches the full file through
 * loadFullFile. Results reach callers through OnLoadingEvent via callComplete and callFail, both
 * of which ignore a null callback.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.OkHttpClient;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSEnums.FileCategory;
import ru.zalmevia.mobile.patient.api.RHSEnums.FileFormat;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnFileCreated;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnRequestFileCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnRequestFileComplete;
import ru.zalmevia.mobile.patient.api.RHSFileResponseObject;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.File.FileInfo;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSImageView;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSImageUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSScaleHelper;

public class PSFileView extends PSImageView {
    private static final String MESSAGE_DATE_FORMAT = "dd.MM HH:mm";
    private String mFileId;
    private File mFile;
    private String mFileName;
    private String mFileDate;
    private String mFileSize;
    private String mFileExtension;
    /**
     * Stays Unknown until setFile or setFileType runs, so the four-argument setFile falls to its
     * default branch for an unset type.
     */
    private PSFileUtils.FileType mFileType = PSFileUtils.FileType.Unknown;
    private boolean mIsLoading;
    private Drawable mPreviewDrawable;
    /**
     * Set only by setError and cleared by each successful preview or load; while true, the click
     * handler ignores taps.
     */
    private boolean mIsError = false;
    private boolean isDeleted;
    private RHSJavaApi mApi;
    private OkHttpClient mOkHttpClient;
    private String mMimeType;
    /**
     * Static, so it is shared by every PSFileView: a tap on one view blocks taps on all others
     * until the delayed reset runs.
     */
    private static boolean mPreviewClickLocked = false;
    private final int PREVIEW_CLICK_LOCK_DELAY = 333;

    public boolean isLoading() {
        return mIsLoading;
    }

    public String getFileGuid() {
        return mFileId;
    }

    public void setFileGuid(String fileGuid) {
        mFileId = fileGuid;
    }

    public String getFileExtension() {
        return mFileExtension;
    }

    public String getFileSize() {
        return mFileSize;
    }

    public String getFileDate() {
        return mFileDate;
    }

    public void setFileDate(String fileDate) {
        mFileDate = fileDate;
    }

    public Drawable getPreviewDrawable() {
        return mPreviewDrawable;
    }

    public File getFile() {
        return mFile;
    }

    public PSFileUtils.FileType getFileType() {
        return mFileType;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public void setFile(File mFile) {
        this.mFile = mFile;
    }

    public RHSJavaApi getApi() {
        return mApi;
    }

    public void setApiAndClient(RHSJavaApi api, OkHttpClient oKhttpClient) {
        mApi = api;
        mOkHttpClient = oKhttpClient;
    }

    public void setFile(File file, PSFileUtils.FileType fileType) {
        // Takes extension and size from the file itself; file must be non-null because
        // file.length() is called on it here.
        setFile(file, fileType, PSFileUtils.getFileExtension(file), file.length());

    }

    public void setFileType(PSFileUtils.FileType fileType) {
        mFileType = fileType;
    }

    /**
     * Does not assign mFile; callers that need the file opened on tap must also call
     * setFile(File), as sendFile does.
     */
    public void setFile(File file, PSFileUtils.FileType fileType, String fileExtension, long fileSize) {
        setFileExtension(fileExtension);
        setFileSize(fileSize);
        mFileType = fileType;
        Drawable previewResource = null;
        switch (mFileType) {
            case Image:
                // An Image with a real path decodes its bitmap from disk and returns early; an
                // Image with a null file breaks with previewResource still null, so
                // setPreview(null) clears the preview.
                if (file != null && !file.getAbsolutePath().equals("")) {
                    setPreviewWithFilePath(file.getAbsolutePath());
                    return;
                }
                break;
            case Audio:
                previewResource = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_audio_file, null);
                break;
            case Video:
                previewResource = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_video_file, null);
                break;
            case Text:
                previewResource = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_text_file, null);
                break;
            default:
                previewResource = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_unknown_file, null);
                break;
        }
        setPreview(previewResource);
    }

    public void setFileExtension(String fileExtension) {
        // Stores the result of PSFileUtils.getFileExtension rather than the string as given.
        mFileExtension = PSFileUtils.getFileExtension(fileExtension);
    }

    public void setIsLoading(boolean isLoading) {
        mIsLoading = isLoading;
        // Keeps the flag and the visible loading indicator in step; the click handler reads the
        // flag.
        showLoading(mIsLoading);
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    /**
     * Swaps in the error icon and overwrites mFileName with an error string; mIsError stays set
     * until a later preview succeeds.
     */
    public void setError() {
        Resources resources = getResources();
        showLoading(false);
        setImageResourse(R.drawable.ic_error_file, true);
        mFileName = resources.getString(R.string.file_resource_item_error_loading);
        mIsError = true;
    }

    /**
     * Marks the view deleted and shows the deleted label; nothing here clears isDeleted except
     * setDeleted(false), so taps stay blocked.
     */
    public void setFileDeleted(String deleteDate) {
        Resources resources = getResources();
        showLoading(false);
        setFileDate(deleteDate);
        setDeleted(true);
        mFileName = resources.getString(R.string.file_deleted);
    }

    private void setFileSize(long fileSize) {
        mFileSize = PSFileUtils.getFormattedFileSize(fileSize);
    }

    public void sendFile(OkHttpClient oKhttpClient, FileCategory fileCategory, File file, Integer sessionId,
                         RHSJavaApi api, final OnLoadingEvent cb) {
        // Stores api and client first, because the click handler later needs both to download the
        // full file.
        setApiAndClient(api, oKhttpClient);
        setIsLoading(true);
        mApi.File().Save(oKhttpClient, fileCategory, sessionId, file, new OnFileCreated() {
            @Override
            public void OnStart(RHSFileResponseObject rhsRO, AsyncTaskBase asyncTask) {

            }

            @Override
            public void OnSuccess(RHSFileResponseObject rhsRO, String fileId) {
                super.OnSuccess(rhsRO, fileId);
                mIsError = false;
                setFileGuid(fileId);
                setFileName(file.getName());
                // setFile(File) is the only assignment to mFile on this path; the two-argument
                // overload after it fills type, extension, size and preview but leaves mFile
                // alone.
                setFile(file);
                setFile(file, PSFileUtils.getFileType(getContext(), file));
                // Stamped with the current time; the click handler later parses this string back
                // to a Calendar to find the cached copy.
                setFileDate(PSDateUtils.calendarToDateStringWithFormat(Calendar.getInstance(),
                        PSDateUtils.FORMAT_FULL_WITH_TIME_ZONE));
                setMimeType(PSFileUtils.getMimeTypeByExtension(getContext(), file));
                callComplete(cb);
            }

            @Override
            public void OnFail(RHSFileResponseObject rhsRO, String fileId) {
                super.OnFail(rhsRO, fileId);
                setError();
                // An upload failure is reported with isVisible false, like other request failures.
                callFail(rhsRO, fileId, false, cb);
            }
        });
    }

    public void loadFile(OkHttpClient oKhttpClient, String fileId, RHSJavaApi api, final OnLoadingEvent cb) {
        // Picks the image scale for this device, then hands off to the private overload.
        FileFormat scale = PSScaleHelper.getScale(getContext());
        loadFile(oKhttpClient, fileId, scale, api, cb);
    }

    public void setPreviewWithFilePath(String filePath) {
        Bitmap bitmap = getImageFromFilePath(filePath);
        if (bitmap != null) {
            // The bitmap is rounded only when decoding succeeded; a null bitmap is still passed
            // on, leaving an empty preview.
            bitmap = PSImageUtils.roundImage(bitmap);
        }

        setImageBitmap(bitmap, true);
        mPreviewDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
        setIsLoading(false);
        mIsError = false;
    }

    public void setPreview(Drawable drawable) {
        // Icons are drawn to a bitmap and rounded so they match the rounded photo previews; a null
        // drawable just clears the image.
        if (drawable != null) {
            Bitmap bitmap = PSImageUtils.roundImage(PSImageUtils.drawableToBitmap(drawable));
            drawable = new BitmapDrawable(getResources(), bitmap);
        }
        setImageDrawable(drawable);
        mPreviewDrawable = drawable;
        setIsLoading(false);
        mIsError = false;
    }

    private void loadFile(OkHttpClient oKhttpClient, String fileId, FileFormat scale,
                          RHSJavaApi api, final OnLoadingEvent cb) {
        setApiAndClient(api, oKhttpClient);
        setIsLoading(true);
        setFileGuid(fileId);
        Log.d("PushChat", "ID: " + fileId);
        // The info request takes a list, here holding only this view's id.
        final ArrayList<String> fileIds = new ArrayList<>();
        fileIds.add(getFileGuid());

        mApi.File().GetFilesInfo(oKhttpClient, fileIds, true,
                new OnRequestFileCollectionComplete<FileInfo>() {
                    @Override
                    public void OnSuccess(RHSFileResponseObject rhsRO, ArrayList<FileInfo> fileInfos) {
                        super.OnSuccess(rhsRO, fileInfos);
                        mIsError = false;
                        // Each returned entry updates this same view and may call back again, so
                        // several entries mean several callbacks; a deleted entry fails visibly,
                        // with the delete date as the message.
                        if (!fileInfos.isEmpty()) {
                            for (FileInfo info : fileInfos) {
                                if (info.IsDeleted) {
                                    setFileDeleted(info.DeleteDate);
                                    callFail(rhsRO, info.DeleteDate, true, cb);
                                } else {
                                    fillFileInfo(oKhttpClient, fileId, info, api, cb);
                                }
                            }
                        } else {
                            // An empty answer for an existing id is treated as an error and
                            // reported with isVisible true.
                            setError();
                            callFail(rhsRO, getContext().getString(R.string.file_resource_item_error_loading), true, cb);
                        }
                    }

                    @Override
                    public void OnFail(RHSFileResponseObject rhsRO, String errorMessage) {
                        super.OnFail(rhsRO, errorMessage);
                        setError();
                        // A request failure, unlike the deleted or empty cases, is reported with
                        // isVisible false.
                        callFail(rhsRO, errorMessage, false, cb);
                    }

                    @Override
                    public void OnStart(RHSFileResponseObject rhsRO, AsyncTaskBase asyncTask) {

                    }
                });

    }

    /**
     * Copies server metadata into the view, then decides by MIME type whether a preview image must
     * be downloaded.
     */
    private void fillFileInfo(OkHttpClient oKhttpClient, String fileId, FileInfo info, RHSJavaApi api,
                              final OnLoadingEvent cb) {
        mOkHttpClient = oKhttpClient;
        setFileName(info.OriginName);
        setMimeType(info.MimeType);
        setFileExtension(info.Extension);
        setFileSize(info.TotalSize);
        setFileDate(info.CreateDate);
        setFileGuid(fileId);
        FileFormat scale;

        // The type comes from the MIME type, not the extension, so a mislabelled extension does
        // not change which preview is shown.
        PSFileUtils.FileType fileType = PSFileUtils.parseMimeType(info.MimeType);
        if (fileType == PSFileUtils.FileType.Image) {
            scale = PSScaleHelper.getScale(getContext());
            // Requests the image at the device scale with 0L as the size argument; the result
            // feeds only the preview.
            api.File().GetFile(mOkHttpClient, getContext(), fileId, info.OriginName, info.Extension, info.CreateDate, 0L, scale,
                    new OnRequestFileComplete() {
                        @Override
                        public void OnSuccess(RHSFileResponseObject rhsRO, File data) {
                            super.OnSuccess(rhsRO, data);
                            // This scaled file is not stored in mFile, so a later tap still goes
                            // through the cache lookup or a full download.
                            setFile(data, PSFileUtils.parseMimeType(info.MimeType), info.Extension, info.TotalSize);
                            setFileDate(info.CreateDate);
                            callComplete(cb);
                        }

                        @Override
                        public void OnFail(RHSFileResponseObject rhsRO, String errorMessage) {
                            super.OnFail(rhsRO, errorMessage);
                            setError();
                            // Passes a null response object to the callback, unlike the other
                            // failure paths.
                            callFail(null, errorMessage, false, cb);
                        }
                    });
        } else {
            // A null file makes setFile choose the bundled icon for the parsed type.
            setFile(null, PSFileUtils.parseMimeType(info.MimeType), info.Extension, info.TotalSize);
            setFileDate(info.CreateDate);
            callComplete(cb);
        }
    }

    private void loadFullFile(OkHttpClient oKHttpClient, final String fileGuid, final String fileName,
                              final String fileDateStr, final String fileExtension, final String dateFile,
                              long fileSize, final OnLoadingEvent cb) {
        mOkHttpClient = oKHttpClient;
        setIsLoading(true);

        // Requests the file with a null scale and an empty name, unlike the scaled preview request
        // in fillFileInfo.
        mApi.File().GetFile(mOkHttpClient, getContext(), fileGuid, "", fileExtension, fileDateStr, fileSize, null,
                new OnRequestFileComplete() {
                    @Override
                    public void OnStart(RHSFileResponseObject rhsRO, AsyncTaskBase asyncTask) {

                    }

                    @Override
                    public void OnSuccess(RHSFileResponseObject rhsRO, File data) {
                        super.OnSuccess(rhsRO, data);
                        // The file is found again in the cache from guid, name, parsed date and
                        // extension rather than taken from the returned data.
                        mFile = PSFileUtils.validateCachedFile(fileGuid, fileName,
                                PSDateUtils.dateStringToCalendarWithTime(fileDateStr), fileExtension);
                        mIsError = false;
                        setIsLoading(false);
                        setFile(mFile);
                        callComplete(cb);
                    }

                    @Override
                    public void OnFail(RHSFileResponseObject rhsRO, String data) {
                        super.OnFail(rhsRO, data);
                        // Only loading is cleared, and setError is not called, so the preview
                        // stays tappable for another try.
                        setIsLoading(false);
                        callFail(rhsRO, data, false, cb);
                    }
                });
    }

    /**
     * A null callback is allowed; the result is then only shown in the view.
     */
    private void callComplete(OnLoadingEvent cb) {
        if (cb != null) {
            cb.onComplete(this);
        }
    }

    /**
     * isVisible is passed on as the callback's gotFileInfo argument.
     */
    private void callFail(RHSFileResponseObject rhsRO, String data, boolean isVisible, OnLoadingEvent cb) {
        if (cb != null) {
            cb.onError(rhsRO, data, isVisible);
        }
    }

    public PSFileView(Context context) {
        super(context);
        init();
    }

    public PSFileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PSFileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Click handling lives on the inner image view, so only taps on the preview start an open
        // or a download.
        mImageView.setOnClickListener(img -> {
            // The lock is taken before any checks, and each early return below releases it at
            // once.
            if (mPreviewClickLocked) return;
            mPreviewClickLocked = true;
            if (isDeleted() || mIsError || isLoading()) {
                mPreviewClickLocked = false;
                return;
            }

            // Without an API or a non-empty guid there is nothing to open or fetch.
            if (getApi() == null || getFileGuid() == null || getFileGuid().equals("")) {
                mPreviewClickLocked = false;
                return;
            }

            // Fallback order: a file already in mFile, then a cached copy found by name, date and
            // extension, then a full download.
            if (getFile() != null && getFile().exists()){
                PSFileUtils.openFileInSystem(getContext(), getFile(), "");
            } else if (getFileExtension() != null && !getFileExtension().isEmpty()) {
                File localFile = null;
                // The cache lookup needs a date; with mFileDate null it is skipped and only a
                // download can follow.
                if (mFileDate != null) {
                    localFile = PSFileUtils.getCachedFile(mFileName, PSDateUtils.dateStringToCalendarWithTime(mFileDate), mFileExtension);
                }
                if (localFile != null && localFile.exists()) {
                    PSFileUtils.openFileInSystem(getContext(), localFile, "");
                } else if (mOkHttpClient != null) {
                    loadFullFile(mOkHttpClient, getFileGuid(), getFileName(), getFileDate(), getFileExtension(), getFileDate(),
                            104857600L, new PSFileView.OnLoadingEvent() {
                                @Override
                                public void onComplete(PSFileView imageView) {
                                    PSFileUtils.openFileInSystem(getContext(), imageView.getFile(), "");
                                }

                                @Override
                                public void onError(RHSFileResponseObject rhsfileResponseObject, String message, boolean gotFileInfo) {
                                    // Download errors reach the user only as a short toast; the
                                    // view is not put into its error state.
                                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            }
            // The lock is released after the fixed delay whatever happened, even while a download
            // started above is still running.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPreviewClickLocked = false;
                }
            }, PREVIEW_CLICK_LOCK_DELAY);
        });
    }

    /**
     * Base interface for {@link PSFileView} callbacks.
     */
    public interface OnLoadingEvent {
        /**
         * Called with the view itself, so handlers can read getFile() and the other metadata after
         * a load.
         */
        void onComplete(PSFileView variantImageView);

        /**
         * gotFileInfo is true when the info request answered but the file was deleted or the list
         * was empty, and false when a request failed.
         */
        void onError(RHSFileResponseObject rhsfileResponseObject, String message, boolean gotFileInfo);
    }
}
