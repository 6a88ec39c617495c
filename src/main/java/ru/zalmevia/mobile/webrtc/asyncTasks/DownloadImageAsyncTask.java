/*
 * Loads a bitmap for a URL on a background thread, preferring a copy cached in app-private storage
 * and downloading only on a miss, then hands the result to an optional listener on the main
 * thread. A downloaded image is saved to the cache first, and every non-null result is then
 * re-decoded from the cached file and, if requested, made round before delivery through
 * onPostExecute.
 */
package ru.zalmevia.mobile.webrtc.asyncTasks;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;

import ru.zalmevia.mobile.webrtc.utils.PSImageUtils;

public class DownloadImageAsyncTask extends AsyncTask<String, Void, Bitmap> {

    private String urlString = null;
    private boolean round = false;
    /**
     * Private and never reassigned in this class, so every decode uses a sample size of 1.
     */
    private int inSampleSize = 1;

    private DownloadImageListener mOnImageViewListener;

    private Context mContext;

    public DownloadImageAsyncTask(Context context){
        mContext = context;
    }

    public DownloadImageAsyncTask(Context context, boolean _round){
        round = _round;
        mContext = context;
    }

    public interface DownloadImageListener {
        /**
         * Called when the image download task finishes
         *
         * @param image loaded image, or null if it could not be loaded
         */
        public void onImageViewImageLoaded(Bitmap image);
    }

    public void setOnImageViewListener(DownloadImageListener onImageViewListener){
        mOnImageViewListener = onImageViewListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected Bitmap doInBackground(final String... params) {
        // Only the first argument is read; execute must be given at least one URL, or indexing the
        // empty array throws.
        urlString = params[0];

        boolean isFound = false;

        String fileName = PSImageUtils.getFileNameFromUrl(urlString);

        Bitmap bitmap = PSImageUtils.getImageFromStorage(mContext, fileName, inSampleSize);
        if(bitmap == null) {
            bitmap = PSImageUtils.getBitmapFromUrl(urlString);

            if (bitmap != null) {
                if (bitmap != bitmap) {
                    bitmap.recycle();
                }
            }
        }else{
            isFound = true;
        }

        // Both paths meet here: a freshly downloaded bitmap is written to storage, and either way
        // the in-memory bitmap is recycled and replaced by a decode of the stored file.
        if (bitmap != null) {
            String newFileName = PSImageUtils.getFileNameFromUrl(urlString);
            if(!isFound){
                PSImageUtils.saveToInternalStorage(mContext, bitmap, newFileName);
            }
            bitmap.recycle();

            // reload the cached copy with the requested sample size
            String filePath = getFilePathByName(mContext, newFileName);
            bitmap = PSImageUtils.getImageFromFilePath(filePath, inSampleSize);
        }

        if(round){
            bitmap = PSImageUtils.roundImage(bitmap);
        }
        return bitmap;
    }

    /**
     * getDir returns the app-private directory named by the cache directory constant, creating it
     * if needed; the file name is appended without checking that the file exists.
     */
    private static String getFilePathByName(Context context, String filename) {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir(PSImageUtils.cachedMainFileDirectory, Context.MODE_PRIVATE);

        File myPath = new File(directory, filename);
        return myPath.getAbsolutePath();
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        // Runs on the main thread after doInBackground; when loading produced null, the listener
        // still receives that null.
        if(mOnImageViewListener != null){
            mOnImageViewListener.onImageViewImageLoaded(result);
        }
    }


}
