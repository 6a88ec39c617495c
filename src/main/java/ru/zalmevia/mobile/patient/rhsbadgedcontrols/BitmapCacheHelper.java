package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.collection.LruCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSImageUtils;

/**
 * This class suits to load and store bitmaps in cache
 */
public class BitmapCacheHelper {

    private HashMap<String, LinkedHashSet<PSImageView>> mObservers;

    // Async task cache
    private HashMap<String, BitmapCacheAsyncTask> mLoadingTasks;

    private BitmapCache mBitmapCache;

    private Context mContext;

    public BitmapCacheHelper(Context context) {
        this.mContext = context;
        mLoadingTasks = new LinkedHashMap<>();
        mObservers = new LinkedHashMap<>();

        // The cache limit is counted in kilobytes to match sizeOf, and is one eighth of the heap
        // limit. For example, a 256 MB heap gives 262144 KB / 8 = 32768 KB.
        final int cacheSize = (int) Runtime.getRuntime().maxMemory() / 1024 / 8;
        mBitmapCache = new BitmapCache(cacheSize);
    }

    /**
     * Clears the view and unregisters it from the url it was waiting for
     */
    public void clearAndUnregister(PSImageView imageView) {
        imageView.clearImageView(false);

        // Nullifying loadingUrl and unregistering from observers
        String loadingUrl = imageView.getLoadingUrl();
        imageView.clearLoadingUrl();
        HashSet<PSImageView> observerSet = mObservers.get(loadingUrl);
        if (observerSet != null) {
            observerSet.remove(imageView);
        }
    }

    /**
     * This method should be used when recycled view needs bitmap to load
     *
     * @param imageView PSImageView to put bitmap to
     * @param urlString url of bitmap
     */
    public void putImageView(PSImageView imageView, String urlString) {
        String loadingUrl;
        boolean stopSearching = false;    // Detecting if task of such url is running
        imageView.clearImageView(true);

        // Checking, if imageView already waits for such url
        loadingUrl = imageView.getLoadingUrl();
        // A view waiting for a different url is unregistered, so the old result cannot overwrite
        // it. A view already waiting for this url stays registered and nothing else happens.
        if (loadingUrl != null) {
            if (!loadingUrl.equals(urlString)) {
                imageView.clearLoadingUrl();
                // Ok, we should unregister from observers
                HashSet<PSImageView> observerSet = mObservers.get(loadingUrl);
                if (observerSet != null) {
                    observerSet.remove(imageView);
                }
            } else {
                // imageView is already waiting for this url
                stopSearching = true;
            }
        }

        if (!stopSearching) {
            Bitmap bitmap = mBitmapCache.getBitmap(urlString);
            if (bitmap != null) {
                // Cache hit!
                imageView.setImageBitmap(bitmap, true);
            } else {
                // Cache missing, loading bitmap using AsyncTask
                // Firstly, set loading url
                imageView.setLoadingUrl(urlString);

                // There is at most one task per url. It stays in mLoadingTasks until done()
                // removes it, so views asking for the same url only join the observer set.
                BitmapCacheAsyncTask asyncTask = mLoadingTasks.get(urlString);
                if (asyncTask == null) {
                    asyncTask = new BitmapCacheAsyncTask();
                    mLoadingTasks.put(urlString, asyncTask);
                    // Do not fire if already exists!
                    asyncTask.execute(
                            urlString,
                            Boolean.toString(false),
                            Integer.toString(-1),
                            Boolean.toString(true)
                    );
                }

                // Create list of observers if not exists
                LinkedHashSet<PSImageView> observerSet = mObservers.get(urlString);
                if (observerSet == null) {
                    observerSet = new LinkedHashSet<>();
                    mObservers.put(urlString, observerSet);
                }
                // Now add this imageView to observers
                observerSet.add(imageView);
            }
        }

    }

    // NOTE: executed on UI thread!
    private void done(String urlString, Bitmap loadedBitmap) {
        // The task is removed before observers are notified, so a later request for this url after
        // a failure starts a new task.
        mLoadingTasks.remove(urlString);
        if (loadedBitmap != null) {
            // If appropriate task has completed successfully
            notifySuccess(urlString, loadedBitmap);
        } else {
            // Oops! Something went wrong
            notifyError(urlString);
        }
    }

    private void notifySuccess(String urlString, Bitmap loadedBitmap) {
        // First, put bitmap into cache
        mBitmapCache.putBitmap(urlString, loadedBitmap);

        // Do nothing if there are no PSImageViews waiting for this bitmap
        HashSet<PSImageView> observerSet = mObservers.get(urlString);
        if (observerSet != null) {
            for (PSImageView imageView : observerSet) {
                // Only views still in the set at completion receive the bitmap. The set is then
                // dropped, so the next miss for this url starts fresh.
                imageView.clearLoadingUrl();
                imageView.setImageBitmap(loadedBitmap, true);
            }

            // Remove this observer list
            mObservers.remove(urlString);
        }
    }

    private void notifyError(String urlString) {
        // Do nothing if there are no PSImageViews waiting for this bitmap
        HashSet<PSImageView> observerSet = mObservers.get(urlString);
        if (observerSet != null) {
            for (PSImageView imageView : observerSet) {
                imageView.clearLoadingUrl();
                imageView.clearImageView(false);
                // animating placeholder
                imageView.showPlaceholder(true);
            }

            // Remove this observer list
            mObservers.remove(urlString);
        }
    }

    private class BitmapCacheAsyncTask extends AsyncTask<String, Void, Bitmap> {

        private String urlString = null;
        private boolean alreadyExist = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task reports failure, so its waiting views show the placeholder.
            done(urlString, null);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String fileName = null;
            urlString = params[0];
            fileName = PSImageUtils.getFileNameFromUrl(urlString);

            // The file on storage is tried first. alreadyExist records whether it came from there,
            // so it is not written again.
            Bitmap bitmap = PSImageUtils.getImageFromStorage(mContext, fileName, 1);
            if (bitmap == null) {
                alreadyExist = false;
                bitmap = PSImageUtils.getBitmapFromUrl(urlString);
            }

            if (bitmap != null) {
                fileName = PSImageUtils.getFileNameFromUrl(urlString);
                if (!alreadyExist)
                    PSImageUtils.saveToInternalStorage(mContext, bitmap, fileName);
                // The full-size bitmap is recycled and reloaded from the stored file at 79x79, so
                // the memory cache only holds the small version.
                bitmap.recycle();
                bitmap = PSImageUtils.getImageFromFilePath(PSFileUtils.getFilePathByName(mContext, fileName), 79, 79);
            }

            bitmap = PSImageUtils.roundImage(bitmap);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            done(urlString, bitmap);
        }
    }

    private class BitmapCache extends LruCache<String, Bitmap> {

        public BitmapCache(int maxSize) {
            super(maxSize);
        }

        /**
         * This is measured in whole kilobytes, rounded down. For example, 79 * 79 * 4 = 24964
         * bytes counts as 24.
         */
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // The cache size will be measured in kilobytes rather than
            // number of items.
            return bitmap.getByteCount() / 1024;
        }

        public boolean hasBitmap(String imageKey) {
            return getBitmap(imageKey) != null;
        }

        public Bitmap getBitmap(String imageKey) {
            return get(imageKey);
        }

        public void putBitmap(String imageKey, Bitmap bitmap) {
            // An existing entry for the key is kept and never replaced.
            if (!hasBitmap(imageKey)) {
                put(imageKey, bitmap);
            }
        }
    }
}
