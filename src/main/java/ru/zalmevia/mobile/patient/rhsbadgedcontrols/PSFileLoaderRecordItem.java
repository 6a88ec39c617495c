/*
 * Shows an audio-record attachment inside the base file-loader view: it draws a playback row with
 * a duration label and, after an upload, sends that label's text to the server as extra file
 * properties. When the preview step finishes, onPreviewSuccess clears the container and passes a
 * file URI to PSAudioHarem through initWife; if no preview file was given, it first copies a
 * template recording from assets into the external cache. For items without a local file, tapping
 * play runs onPlayAudioListener, which downloads the full file on first use or reuses the cached
 * copy, then registers and plays it in mParent. mParent is only set by onPreviewSuccess, so
 * playback relies on that call having run first.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSEnums.FileCategory;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSFileResponseObject;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.File.AudioRecordsInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.File.FileInfo;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils;

@SuppressWarnings("deprecation")
public class PSFileLoaderRecordItem extends PSFileLoaderItem {

    /**
     * Asset name of the template recording used as a placeholder when the preview step supplies no
     * file.
     */
    private static final String EMPTY_FILE_NAME = "empty_record.mp4";
    private TextView mTimeTextView;

    /**
     * Set only by the constructor that takes a local file; the file-type constructor leaves it
     * null.
     */
    private File mFile;
    /**
     * The container returned by clearFileContainer in onPreviewSuccess; openRecordItemFromFile
     * adds audio into it, so it stays null until a preview has completed.
     */
    private ViewGroup mParent;
    /**
     * Last duration text read back from the playback label by saveAdditionalInfo.
     */
    private String mFileDuration;
    private Context mContext;
    private LayoutInflater mInflater;

    public PSFileLoaderRecordItem(OkHttpClient okHttpClient, Context context, RHSJavaApi api, PSFileUtils.FileType fileType, OnRequestEntityComplete<PSFileLoaderItem> onRequestComplete) {
        super(context, okHttpClient, api, fileType, onRequestComplete);
        mContext = context;
        // The inflater is kept because initWife hands it to PSAudioHarem.init.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public PSFileLoaderRecordItem(OkHttpClient okHttpClient, Context context, RHSJavaApi api, FileCategory fileCategory, File file, OnRequestEntityComplete<PSFileLoaderItem> onRequestComplete) {
        super(context, okHttpClient, api, fileCategory, file, onRequestComplete);
        mContext = context;
        mFile = file;
        // Marks the local recording for removal when the JVM exits.
        file.deleteOnExit();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Records keep only id, name, extension and date; the creation-date string and initedDate
     * arguments are ignored here.
     */
    @Override
    protected void fillData(String fileId, String fileName, String extension, String date, String dateCreated, long initedDate) {
        setFileId(fileId);
        setFileName(fileName);
        setExtension(extension);
        setDate(date);
    }

    @Override
    protected void onSaveComplete(OkHttpClient okHttpClient, RHSFileResponseObject responseObject, String fileId) {
        super.onSaveComplete(okHttpClient, responseObject, fileId);
        setFileId(fileId);
        // The new id is passed as the target of the extra-properties request, not a path.
        saveAdditionalInfo(fileId);
    }

    @Override
    protected void onPreviewSuccess(RHSFileResponseObject responseObject, File imageFile, String fileId, String fileName, String extension, String dateString, String createdDateString, long initedDate) {
        super.onPreviewSuccess(responseObject, imageFile, fileId, fileName, extension, dateString, createdDateString, initedDate);

        // With no preview file, the template is copied to <fileId>.mp4 in the external cache, so
        // each record gets its own placeholder; if that cache directory is unavailable, nothing is
        // drawn.
        if (imageFile == null) {
            if (mContext.getExternalCacheDir() == null) return;

            //закидываем шаблон записи из assets в кэш
            File emptyRecord = new File(mContext.getExternalCacheDir(), fileId + ".mp4");
            FileInputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                inputStream = mContext.getAssets().openFd(EMPTY_FILE_NAME).createInputStream();
                // The buffer is sized from available() on the asset stream and filled by one read
                // call.
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                outputStream = new FileOutputStream(emptyRecord);
                outputStream.write(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The streams are closed in separate try blocks so a failure closing the input
                // still lets the output be closed.
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (outputStream != null) outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            imageFile = emptyRecord;
        }

        Uri iconUri = Uri.fromFile(imageFile);

        // Kept as mParent so later taps on play can add the downloaded audio to the same
        // container.
        mParent = clearFileContainer();

        initWife(mParent, iconUri);
    }

    /**
     * Attached only for items without a local file. If the full file is not loaded yet, it shows
     * the loading indicator, downloads, and plays once the loader reports a file; otherwise it
     * rebuilds the cache path from name, parsed date-time and extension and plays only if that
     * file exists.
     */
    public View.OnClickListener onPlayAudioListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clearFileContainer();

            if (!isFileLoaded()) {
                showLoadingPreview(true);

                loadFullFile(mOkHttpClient, getFileId(), getFileInfo(), new FileLoadedEvent() {
                    @Override
                    public void loadedFullFile(PSFileLoaderItem fileLoaderItem, String filePath) {
                        // The loading indicator is hidden only when the loader supplies a file.
                        if (fileLoaderItem.getFile() != null) {
                            showLoadingPreview(false);
                            openRecordItemFromFile(fileLoaderItem.getFile());
                        }
                    }
                });
            } else {
                File file = PSFileUtils.getCachedFile(getFileName(),
                        PSDateUtils.dateStringToCalendarWithTime(getDate()),
                        getFileInfo().Extension);
                if (file.exists()) {
                    openRecordItemFromFile(file);
                }

            }

        }
    };

    @Override
    public void clearInstance() {
        super.clearInstance();
        // The release is called on the object returned by getInstance, the same one every method
        // here uses; the listener is nulled so this item no longer holds it.
        PSAudioHarem.getInstance().release();
        onPlayAudioListener = null;
    }


    /**
     * Registers the file under its file URI in mParent and starts it by the same URI, so mParent
     * must already be set.
     */
    private void openRecordItemFromFile(File file) {
        Uri iconUri = Uri.fromFile(file);
        PSAudioHarem.getInstance().addAudio(iconUri, mParent);
        PSAudioHarem.getInstance().play(iconUri);
    }

    /**
     * Запускает метод, инициализирующий параметры диктофона
     *
     * @param uri URI воспроизводимого файла
     */
    private void initWife(final ViewGroup parent, final Uri uri) {
        PSAudioHarem.getInstance().init(mContext, mInflater);
        PSAudioHarem.getInstance().addAudio(uri, parent);
        setTimeDuration();
        // The play listener is attached only when no local file is held, i.e. for items that may
        // have to be downloaded first.
        if(getFile() == null) {
            PSAudioHarem.getInstance().addOnPlayClickListener(uri, onPlayAudioListener);
        }
    }

    /**
     * Receives the file id from onSaveComplete. Nothing is sent when the label is missing or empty
     * or there is no API object; both callbacks only defer to the default handling.
     */
    private void saveAdditionalInfo(String filePath) {
        mFileDuration = getFileDuration();
        if (!mFileDuration.isEmpty() && mApi != null) {
            AudioRecordsInfo audioRecordsInfo = new AudioRecordsInfo(mFileDuration);
            mApi.File().SaveAdditionalProperties(
                    filePath, audioRecordsInfo.getProperties(), new OnRequestComplete() {
                        @Override
                        public void OnSuccess(RHSResponseObject responseObject) {
                            super.OnSuccess(responseObject);
                        }

                        @Override
                        public void OnFail(RHSResponseObject responseObject, String error) {
                            super.OnFail(responseObject, error);
                        }
                    });
        }
    }

    /**
     * Duration comes from the server file info: text containing "/" is shown as is, anything else
     * is parsed as whole seconds, e.g. "125" becomes "02 : 05"; a non-numeric value makes
     * Integer.valueOf throw NumberFormatException.
     */
    private void setTimeDuration() {
        FileInfo fileInfo = getFileInfo();
        if (fileInfo == null) {
            return;
        }
        AudioRecordsInfo audioRecordsInfo = new AudioRecordsInfo(fileInfo);

        if (audioRecordsInfo.Duration != null) {
            mTimeTextView = (TextView) findViewById(R.id.playback_time);
            if (mTimeTextView != null) {
                if (audioRecordsInfo.Duration.contains("/"))
                    mTimeTextView.setText(audioRecordsInfo.Duration);
                else {
                    int duration = Integer.valueOf(audioRecordsInfo.Duration);
                    mTimeTextView.setText(getDurationString(duration));
                }
            }
        }
    }


    /**
     * Hours are dropped: 3725 gives minutes (3725 % 3600) / 60 = 2 and seconds 3725 % 60 = 5, so
     * "02 : 05".
     */
    private String getDurationString(int duration) {
        int minutes = (duration % 3600) / 60;
        int seconds = duration % 60;

        return twoDigitString(minutes) + " : " + twoDigitString(seconds);
    }

    /**
     * Pads to two digits: 0 gives "00", 7 gives "07", 42 stays "42"; callers pass only values from
     * 0 to 59.
     */
    private String twoDigitString(int number) {
        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }

    /**
     * The uploaded duration is whatever the label shows, so either the "MM : SS" form or the raw
     * "/" text set by setTimeDuration.
     */
    private String getFileDuration() {
        mTimeTextView = (TextView) findViewById(R.id.playback_time);
        if (mTimeTextView != null)
            return mTimeTextView.getText().toString();
        else
            return "";
    }

    public void showDeleteIcon() {
        if (mIvDeleteFile != null)
            mIvDeleteFile.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves only the error text in the main container, hides the preview container and removes
     * padding; returns null when mRlMain is null, and that null then becomes mParent.
     */
    private ViewGroup clearFileContainer(){
        if (mRlMain != null) {
            mRlMain.removeAllViews();
            mRlMain.addView(mTvError);
            mFlImagePreviewContainer.setVisibility(View.GONE);
            mRlMain.setPadding(0, 0, 0, 0);
        }
        return mRlMain;
    }

    /**
     * Reuses the preview container as the loading indicator, indenting the main container by 12dp
     * while it is visible.
     */
    private void showLoadingPreview(boolean show) {
        mFlImagePreviewContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            mRlMain.setPadding(PSCommonUtils.convertDpToPixels(12), 0, 0, 0);
        } else {
            mRlMain.setPadding(0, 0, 0, 0);
        }
    }

}
