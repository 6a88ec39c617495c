package ru.zalmevia.mobile.webrtc.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images from the network and keeps them as files in the app-private directory named
 * cachedMainFileDirectory.
 */
public class PSImageUtils {

    public static String cachedMainFileDirectory = "cachedfiles";

    /**
     * The part after the last "/", e.g. "a.png" for "https://host/img/a.png".
     */
    public static String getFileNameFromUrl(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Returns null when the download or the decoding fails.
     */
    public static Bitmap getBitmapFromUrl(String src) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the bitmap as PNG into the cache directory under fileName.
     */
    public static void saveToInternalStorage(Context context, Bitmap bitmap, String fileName) {
        File file = new File(getCacheDirectory(context), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no such file is cached.
     */
    public static Bitmap getImageFromStorage(Context context, String fileName, int inSampleSize) {
        File file = new File(getCacheDirectory(context), fileName);
        return getImageFromFilePath(file.getAbsolutePath(), inSampleSize);
    }

    public static Bitmap getImageFromFilePath(String filePath, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * The largest power of two that keeps both decoded sides above the requested size. Options
     * must hold the bounds from a decode with inJustDecodeBounds.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Crops a centred square and paints it as a circle on a transparent background. A null
     * bitmap gives null.
     */
    public static Bitmap roundImage(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                (bitmap.getHeight() - size) / 2, size, size);

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float radius = size / 2.0f;
        canvas.drawCircle(radius, radius, radius, paint);
        return output;
    }

    private static File getCacheDirectory(Context context) {
        return new ContextWrapper(context).getDir(cachedMainFileDirectory, Context.MODE_PRIVATE);
    }
}
