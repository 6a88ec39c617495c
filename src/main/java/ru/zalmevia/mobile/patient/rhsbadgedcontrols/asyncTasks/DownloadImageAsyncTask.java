/*
 * Loads a bitmap for a URL on a background thread. It uses a copy in app storage when one exists
 * under the name derived from the URL; otherwise it downloads the image and saves it there. When a
 * bitmap is obtained, the returned one is read back from the stored file with inSampleSize and
 * rounded if the constructor asked for it. The result goes on the main thread to the listener set
 * by setOnImageViewListener.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.asyncTasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSImageUtils;

public class DownloadImageAsyncTask extends AsyncTask<String, Void, Bitmap> {

    public interface DownloadImageListener {
        public abstract void onImageViewImageLoaded(Bitmap bitmap);
    }

    private DownloadImageListener mOnImageViewListener;
    private String urlString = null;
    private boolean round = false;
    private Context mContext;
    /**
     * Passed to every read from storage, so stored and freshly downloaded images are decoded the
     * same way.
     */
    private int inSampleSize = 1;


    public DownloadImageAsyncTask(Context context) {
        mContext = context;
    }

    public DownloadImageAsyncTask(Context context, boolean round) {
        this.round = round;
        mContext = context;
    }

    public void setOnImageViewListener(DownloadImageListener listener) {
        mOnImageViewListener = listener;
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
    protected Bitmap doInBackground(String... strings) {
        Bitmap bmp = null;
        // Only the first URL argument is used.
        this.urlString = strings[0];
        String fileName = PSImageUtils.getFileNameFromUrl(urlString);
        //проверяем есть ли у нас такой файл уже
        bmp = PSImageUtils.getImageFromStorage(mContext, fileName, inSampleSize);
        boolean fromStore = true;
        if (bmp == null) {
            fromStore = false;
            Bitmap tmp = PSImageUtils.getBitmapFromUrl(urlString);
            if (bmp != null && tmp != null && tmp != bmp) {
                bmp.recycle();
            }
            bmp = tmp;
        }

        if (bmp != null) {
            String name = PSImageUtils.getFileNameFromUrl(urlString);
            // A downloaded image is saved before the in-memory bitmap is freed. Both paths then
            // re-read the file, so they return the same file-based decode.
            if (!fromStore)
                PSImageUtils.saveToInternalStorage(mContext, bmp, name);
            bmp.recycle();
            bmp = PSImageUtils.getImageFromFilePath(PSFileUtils.getFilePathByName(mContext, name), inSampleSize);
        }
        // Rounding, when requested in the constructor, is applied last.
        return round ? PSImageUtils.roundImage(bmp) : bmp;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // Without a listener the result is dropped.
        if (mOnImageViewListener != null) {
            mOnImageViewListener.onImageViewImageLoaded(bitmap);
        }
    }
}
