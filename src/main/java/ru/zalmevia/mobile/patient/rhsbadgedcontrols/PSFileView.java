/*
 * Shows one attached file as a preview image on top of PSImageView, and keeps the file's metadata:
 * name, extension, formatted size, date text, MIME type, server id and local File. Content arrives
 * by three paths. sendFile uploads a local file and fills the fields from it. loadFile asks the
 * server for file info and, for image types only, downloads a preview. A tap on the image opens
 * the local or cached file, or downloads the full file first and then opens it. Outcomes are
 * reported through the optional OnLoadingEvent callback, and the isDeleted and mIsError flags make
 * later taps do nothing.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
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
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils.FileType;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSScaleHelper;

public class PSFileView extends PSImageView {
    private static final String MESSAGE_DATE_FORMAT = "dd.MM HH:mm";

    /**
     * Local copy opened by the tap handler. Only the one-argument setFile and loadFullFile assign
     * it, so the typed setFile overloads leave it unchanged.
     */
    private File mFile;
    private String mFileId;
    /**
     * Set by setFileDeleted; while it is true, taps are ignored.
     */
    private boolean isDeleted;
    private boolean mIsLoading;
    /**
     * Set by setError and cleared by successful previews and loads; while it is true, taps are
     * ignored.
     */
    private boolean mIsError = false;
    private String mFileName;
    private String mFileExtension;
    /**
     * Size already formatted by PSFileUtils.getFormattedFileSize, kept as text rather than as a
     * byte count.
     */
    private String mFileSize;
    /**
     * Date text, which is the server CreateDate, the delete date, or the upload time in
     * FORMAT_FULL_WITH_TIME_ZONE. The tap handler parses it back to find the cached copy.
     */
    private String mFileDate;
    private String mMimeType;
    /**
     * Drawable last shown as the preview; it is null when an image type had no usable file.
     */
    private Drawable mPreviewDrawable;
    private FileType mFileType = FileType.Unknown;
    private RHSJavaApi mApi;
    /**
     * Client kept for the tap-triggered full download; without it a tap that needs a download does
     * nothing.
     */
    private OkHttpClient mOkHttpClient;

    public boolean isLoading() {
        return mIsLoading;
    }

    public String getFileGuid() {
        return mFileId;
    }
    public void setFileGuid(String id) {
        mFileId = id;
    }

    public String getFileExtension() {
        return mFileExtension;
    }

    public String getFileSize() {
        return mFileSize;
    }
    public String getFileDate() { return mFileDate; }
    public void setFileDate(String date) { mFileDate = date; }
    public Drawable getPreviewDrawable() {
        return mPreviewDrawable;
    }
    public File getFile() {
        return mFile;
    }
    public FileType getFileType() {
        return mFileType;
    }
    public String getFileName() {
        return mFileName;
    }
    public void setFileName(String fileName) { mFileName = fileName; }
    public String getMimeType() {
        return mMimeType;
    }
    public void setMimeType(String value) { mMimeType = value; }
    public void setFile(File file) { mFile = file; }

    public RHSJavaApi getApi() {
        return mApi;
    }

    public PSFileView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
        init();
    }

    public PSFileView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        init();
    }

    public PSFileView( Context context ) {
        super( context );
        init();
    }

    public void setApiAndClient(RHSJavaApi api, OkHttpClient client) {
        mApi = api;
        mOkHttpClient = client;
    }

    /**
     * Derives the extension and the byte size from the file itself, so file must not be null here.
     * Like the four-argument overload, it does not store mFile.
     */
    public void setFile(File file, FileType fileType) {
        setFile(file, fileType, PSFileUtils.getFileExtension(file), file.length());
    }

    public void setFileType(FileType fileType) {
        this.mFileType = fileType;
    }

    /**
     * Records extension, formatted size and type, then picks the preview. An image with a
     * non-empty path is decoded from disk, an Image without one gets a null drawable, and every
     * other type gets a fixed icon. Both preview setters end the loading state and clear mIsError.
     */
    public void setFile(File file, FileType fileType, String fileOriginalName, long fileSize) {
        setFileExtension(fileOriginalName);
        setFileSize(fileSize);
        mFileType = fileType;
        Drawable previewDrawable = null;
        switch (mFileType) {
            case Image:
                if (file != null && !file.getAbsolutePath().equals("")) {
                    setPreviewWithFilePath(file.getAbsolutePath());
                    return;
                }

            break;

            case Audio:
                previewDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_audio_form, null);

            break;

            case Video:
                previewDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_video_form, null);
            break;

            case Text:
                previewDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_text_form, null);
            break;

            default:
                previewDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_question_form, null);
            break;
        }

        setPreview(previewDrawable);
    }

    /**
     * Callers pass either a file name or, from fillFileInfo, the server's Extension field; both go
     * through PSFileUtils.getFileExtension.
     */
    public void setFileExtension(String originName) {
        mFileExtension = PSFileUtils.getFileExtension(originName);
    }

    /**
     * Keeps this flag and the loading indicator of PSImageView in step.
     */
    public void setIsLoading(boolean value) {
        mIsLoading = value;
        super.showLoading(value);
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    /**
     * Switches to the error icon and replaces the file name with an error text. mIsError then
     * makes the tap handler ignore taps until a later success clears it.
     */
    public void setError() {
        Resources resources = getResources();
        super.showLoading(false);
        super.setImageResourse(R.drawable.ic_error_form, true);
        mFileName = resources.getString(R.string.file_resource_item_error_loading);
        mIsError = true;
    }

    /**
     * Shows the deleted icon and text and records the delete date. isDeleted stays set, so taps
     * are ignored until setDeleted(false).
     */
    public void setFileDeleted(String date) {
        Resources resources = getResources();
        super.showLoading(false);
        super.setImageResource(R.drawable.ic_delete_form);
        setFileDate(date);
        setDeleted(true);
        mFileName = resources.getString(R.string.file_deleted);
    }

    private void setFileSize(long fileSize) {
        mFileSize = PSFileUtils.getFormattedFileSize(fileSize);
    }

    /**
     * Uploads the file and shows the loader in the meantime. api and client are stored first
     * because mApi is read at once, and the tap handler needs both later.
     */
    public void sendFile(final OkHttpClient client, FileCategory fileCategory, final File file, final RHSJavaApi api,
                         final OnLoadingEvent cb) {
        setApiAndClient(api, client);
        setIsLoading(true);
        mApi.File().Save(client, fileCategory, file, new OnFileCreated() {
            @Override
            public void OnSuccess(RHSFileResponseObject rhsResponse, String fileUuid) {
                super.OnSuccess(rhsResponse, fileUuid);
                mIsError = false;
                setFileGuid(fileUuid);

                setFileName(file.getName());
                // The plain setter is needed because the typed overload below only sets the
                // preview and metadata, not mFile, which the tap handler opens directly.
                PSFileView.this.setFile(file);
                PSFileView.this.setFile(file, PSFileUtils.getFileType(getContext(), file));
                // The upload callback gives no server date, so the current time is used.
                setFileDate(PSDateUtils.calendarToDateStringWithFormat(Calendar.getInstance(),
                        PSDateUtils.FORMAT_FULL_WITH_TIME_ZONE));
                setMimeType(PSFileUtils.getMimeTypeByExtension(getContext(), file));

                callComplete(cb);
            }

            @Override
            public void OnStart(RHSFileResponseObject rhsResponse, AsyncTaskBase asyncTaskBase) {

            }

            @Override
            public void OnFail(RHSFileResponseObject rhsResponse, String error) {
                super.OnFail(rhsResponse, error);
                setError();

                // isDeleted is false here because the upload failed; no deleted file was found.
                callFail(rhsResponse, error, false, cb);
            }
        });
    }

    public void loadFile(final OkHttpClient client, final String fileGuid, final RHSJavaApi api, final OnLoadingEvent cb) {
        // Picks the preview format from the screen scale before the private loader runs.
        FileFormat fileFormat = PSScaleHelper.getScale(getContext());
        loadFile(client, fileGuid, fileFormat, api, cb);
    }

    /**
     * Decodes the file into a bitmap, shows it and keeps it wrapped as the preview drawable, then
     * ends loading and clears the error flag.
     */
    public void setPreviewWithFilePath(String filePath) {
        Bitmap previewBitmap = getImageFromFilePath(filePath);
        setImageBitmap(previewBitmap, true);

        mPreviewDrawable = new BitmapDrawable(getContext().getResources(), previewBitmap);

        setIsLoading(false);
        mIsError = false;
    }

    public void setPreview(Drawable drawable) {
        setImageDrawable(drawable);

        mPreviewDrawable = drawable;

        setIsLoading(false);
        mIsError = false;
    }

    /**
     * Stores api, client and id and turns on the loader before the request, so the getters already
     * return the id while the info request is pending.
     */
    private void loadFile(final OkHttpClient client, String fileGuid, FileFormat baseFormat, final RHSJavaApi api,
                          final OnLoadingEvent cb) {
        setApiAndClient(api, client);
        setIsLoading(true);
        setFileGuid(fileGuid);
        Log.d("PushChat", "ID: " + fileGuid);
        final ArrayList<String> filesUUID = new ArrayList<>();
        filesUUID.add(getFileGuid());
        mApi.File().GetFilesInfo(client, filesUUID, true, new OnRequestFileCollectionComplete<FileInfo>() {
            @Override
            public void OnSuccess(RHSFileResponseObject rhsResponse, ArrayList<FileInfo> items) {
                super.OnSuccess(rhsResponse, items);
                mIsError = false;
                // Each returned item is handled on its own. A deleted item reports through onError
                // with isDeleted true and the delete date as the message; any other item goes to
                // fillFileInfo. An empty list calls neither callback, and the loader stays on.
                for(FileInfo info : items) {
                    if (info.IsDeleted) {
                        PSFileView.this.setFileDeleted(info.DeleteDate);
                        callFail(rhsResponse, info.DeleteDate, true, cb);
                        continue;
                    }

                    final FileInfo finalInfo = info;
                    fillFileInfo(client, fileGuid, finalInfo, api, cb);
                }
            }

            @Override
            public void OnStart(RHSFileResponseObject rhsResponse, AsyncTaskBase asyncTaskBase) {
            }

            @Override
            public void OnFail(RHSFileResponseObject rhsResponse, String error) {
                super.OnFail(rhsResponse, error);
                setError();
                callFail(rhsResponse, error, false, cb);
            }
        });
    }

    /**
     * Copies the server metadata into the view before choosing a preview, so the getters are
     * filled even while an image download runs. Only image MIME types trigger a second request;
     * all other types finish at once with a type icon.
     */
    private void fillFileInfo(OkHttpClient client, final String fileGuid, final FileInfo info, final RHSJavaApi api,
                              final OnLoadingEvent cb) {
        mOkHttpClient = client;
        PSFileView.this.setFileName(info.OriginName);
        PSFileView.this.setMimeType(info.MimeType);
        PSFileView.this.setFileExtension(info.Extension);
        PSFileView.this.setFileSize(info.TotalSize);
        PSFileView.this.setFileDate(info.CreateDate);
        PSFileView.this.setFileGuid(fileGuid);

        if(PSFileUtils.parseMimeType(info.MimeType) == FileType.Image){
            FileFormat baseFormat = PSScaleHelper.getScale(getContext());
            // Requests the file in the scale-based format. The returned file only feeds the
            // preview and is not stored in mFile, so a later tap still checks the cache or
            // downloads the full file.
            api.File().GetFile(mOkHttpClient, getContext(), fileGuid, info.OriginName, info.Extension,
                    info.CreateDate, 0, baseFormat, new OnRequestFileComplete() {
                        @Override
                        public void OnSuccess(RHSFileResponseObject result, File file) {
                            super.OnSuccess(result, file);
                            PSFileView.this.setFile(file, PSFileUtils.parseMimeType(info.MimeType), info.Extension, info.TotalSize);
                            PSFileView.this.setFileDate(info.CreateDate);

                            callComplete(cb);

                        }

                        @Override
                        public void OnFail(RHSFileResponseObject result, String message) {
                            super.OnFail(result, message);
                            setError();
                            // No response object is passed on, so onError can receive null from
                            // this path.
                            callFail(null, message, false, cb);
                        }
                    });
        }
        else {
            // With a null file, setFile falls back to the icon for the parsed type.
            PSFileView.this.setFile(null, PSFileUtils.parseMimeType(info.MimeType), info.Extension, info.TotalSize);
            PSFileView.this.setFileDate(info.CreateDate);

            callComplete(cb);
        }
    }

    /**
     * Downloads the complete file for the tap handler. fileSize goes in as the size argument of
     * GetFile, with an empty name and no format.
     */
    private void loadFullFile(OkHttpClient client, final String fileGuid, final String fileOriginalName, final String fileDate,
                              final String fileExtension, String fileFormat, final long fileSize, final OnLoadingEvent cb) {
        mOkHttpClient = client;
        setIsLoading(true);
        mApi.File().GetFile(mOkHttpClient, getContext(), fileGuid, "", fileExtension, fileDate, fileSize, null, new OnRequestFileComplete() {
            @Override
            public void OnSuccess(RHSFileResponseObject result, File file) {
                super.OnSuccess(result, file);
                // The file handed to this callback is not used; mFile is resolved through
                // PSFileUtils.validateCachedFile from the id, original name, parsed date and
                // extension.
                mFile = PSFileUtils.validateCachedFile(fileGuid, fileOriginalName,
                        PSDateUtils.dateStringToCalendarWithTime(fileDate), fileExtension);

                mIsError = false;
                setIsLoading(false);
                setFile(mFile);

                callComplete(cb);
            }

            @Override
            public void OnFail(RHSFileResponseObject result, String message) {
                super.OnFail(result, message);
                // Unlike the other failure paths, this one does not call setError, so mIsError
                // stays false and a later tap can retry the download.
                setIsLoading(false);

                callFail(result, message, false, cb);
            }

            @Override
            public void OnStart(RHSFileResponseObject rhsResponse, AsyncTaskBase asyncTaskBase) {

            }
        });
    }

    /**
     * Callbacks are optional; with a null cb, both helpers do nothing.
     */
    private void callComplete(OnLoadingEvent cb) {
        if (cb != null) {
            cb.onComplete(this);
        }
    }

    private void callFail(RHSFileResponseObject returned, String error, boolean isDeleted, OnLoadingEvent cb) {
        if (cb != null) {
            cb.onError(returned, error, isDeleted);
        }
    }

    /**
     * Installs the tap handler on the inherited mImageView, with checks in this order. Deleted or
     * failed views, and views without API or id, ignore the tap. An existing mFile opens at once;
     * otherwise the cache is searched by name, parsed date and extension. Only after that, and
     * only with an extension and a stored client, is the full file downloaded and opened.
     */
    private void init() {
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDeleted() || mIsError) {
                    return;
                }

                if (getApi() == null || getFileGuid() == null || getFileGuid().equals("")) {
                    return;
                }

                if (getFile() != null && getFile().exists()) {
                    PSFileUtils.openFileInSystem(getContext(), getFile(), "");
                }
                else {
                    if (getFileExtension() == null || getFileExtension().isEmpty()) {
                        return;
                    }

                    File file = null;
                    if (mFileDate != null) {
                        file = PSFileUtils.getCachedFile(mFileName, PSDateUtils.dateStringToCalendarWithTime(mFileDate), mFileExtension);
                    }

                    if (file != null && file.exists()) {
                        PSFileUtils.openFileInSystem(getContext(), file, "");
                    }
                    else {
                        // The download limit is 100 × 1,048,576 = 104,857,600 bytes. On success
                        // the callback opens the mFile that loadFullFile resolved; on failure the
                        // message is shown as a short toast.
                        if (mOkHttpClient == null) {
                            return;
                        }

                        // full file download, limited to 100 MB
                        loadFullFile(mOkHttpClient, getFileGuid(), getFileName(), getFileDate(), getFileExtension(), getFileDate(), 100 * 1048576, new OnLoadingEvent() {
                            @Override
                            public void onComplete(final PSFileView view) {
                                PSFileUtils.openFileInSystem(getContext(), view.getFile(), "");
                            }

                            @Override
                            public void onError(RHSFileResponseObject returned, String error, boolean isDeleted) {
                                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * onComplete receives this view with its state filled. onError gets the response (possibly
     * null), a message and isDeleted, which is true only when the server reported the file
     * deleted; the message then holds the delete date.
     */
    public interface OnLoadingEvent {
        void onComplete(final PSFileView view);
        void onError(RHSFileResponseObject returned, String error, boolean isDeleted);
    }
}
