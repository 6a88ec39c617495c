/*
 * Keeps bitmaps in a map by id. Once the map holds 71 entries, the next put clears everything
 * before adding. An id that is not present returns null.
 */
package ru.zalmevia.mobile.webrtc.utils;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Class for save images in memory caches.
 **/

public class PSImageCache {
    private HashMap<String, Bitmap> mImageCache = new HashMap<String, Bitmap>();

    public void setCache(String id, Bitmap image) {
        if (mImageCache.size() > 70) {
            mImageCache.clear();
        }
        mImageCache.put(id, image);
    }

    public Bitmap getImageCashe(String id) {
        return mImageCache.get(id);
    }
}
