/*
 * Wraps an ImageView, a centered ProgressBar and a bottom caption TextView in a FrameLayout, and
 * fills the ImageView from URLs, resources, drawables or bitmaps. URL loads go through
 * DownloadImageAsyncTask. It reads a cached file from app-private storage via PSImageUtils and
 * fetches from the network when no cached copy exists or a reload is asked for. It saves fetched
 * bitmaps, re-decodes the cached file sampled to the view size, and can crop the result to a
 * circle or a rounded square. mTask and mIsLoadingImage track the load in flight, and most setters
 * cancel it before showing their own image. The Glide methods skip both PSImageUtils storage and
 * mTask, and results reach callers through OnPSImageViewListener.
 */
package ru.zalmevia.mobile.webrtc.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.io.File;

import ru.zalmevia.mobile.webrtc.R;
import ru.zalmevia.mobile.webrtc.utils.PSImageUtils;

public class PSImageView extends FrameLayout {

    /**
     * Created only outside edit mode, so it is null in the layout editor; that is why several
     * setters return early when it or mProgressBar is null.
     */
    protected ImageView mImageView;

    private ProgressBar mProgressBar;
    private TextView mTextView;

    /**
     * The most recent task started by setImageFromUrl; onCancelled compares itself against it
     * before clearing mIsLoadingImage.
     */
    private DownloadImageAsyncTask mTask;
    /**
     * True from a download's onPreExecute until its onPostExecute, or until onCancelled of the
     * task still held in mTask; cancellation is attempted only while it is true.
     */
    private boolean mIsLoadingImage = false;

    private String mLoadingUrl;
    /**
     * -1 means no placeholder, and showPlaceholder then leaves the image untouched.
     */
    private int mPlaceholderResId = -1;
    /**
     * Passed to PSImageUtils.getImageFromStorage for the first cached read; the final decode in
     * DownloadImageAsyncTask computes its own factor from the view size instead.
     */
    public int inSampleSize = 1;
    /**
     * The constructor's context, used for storage access and for loading the fade animations.
     */
    private Context localContext;

    public enum Shape{none, round, roundRect}

    private OnPSImageViewListener mOnPSImageViewListener;

    public PSImageView(Context context){
        super(context);
        doInit(context);
    }

    public PSImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        doInit(context);
    }

    public PSImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        doInit(context);
    }

    /**
     * Returns everything after the last '/': "a/b/img.jpg" gives "img.jpg", and with no '/'
     * lastIndexOf yields -1, so the whole string comes back.
     */
    public static String getFileNameFromUrl(String url){
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Loads through Glide with a cross-fade straight into the inner ImageView, without touching
     * the progress bar or mTask.
     */
    public void loadImageWithGlide(String url) {
        Glide.with(getContext())
                .load(url)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(mImageView);
    }

    /**
     * Overrides setResource so the center-cropped bitmap is wrapped in a circular
     * RoundedBitmapDrawable instead of being set as-is.
     */
    public void loadImageWithGlideCircular(String url){
        Glide.with(getContext())
                .asBitmap()
                .load(url)
                .centerCrop()
                .into(new BitmapImageViewTarget(mImageView) {

                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        mImageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    public void setOnPSImageViewListener(OnPSImageViewListener mOnPSImageViewListener){
        this.mOnPSImageViewListener = mOnPSImageViewListener;
    }

    /**
     * Unlike clearImage, it removes the drawable but neither cancels a running download nor hides
     * the ImageView.
     */
    public void clearImageView(boolean useProgressBar){
        mImageView.setImageDrawable(null);
        mProgressBar.setVisibility(useProgressBar ? View.VISIBLE : View.GONE);
    }

    public void setPlaceholderResource(int placeholderResId){
        mPlaceholderResId = placeholderResId;
    }

    /**
     * Passing true makes the placeholder one-shot: it is shown once and then reset to -1, so later
     * calls show nothing until setPlaceholderResource is called again.
     */
    public void showPlaceholder(boolean clearPlaceholder){
        if (mPlaceholderResId != -1){
            mImageView.setImageResource(mPlaceholderResId);
        }
        if (clearPlaceholder){
            mPlaceholderResId = -1;
        }
    }

    /**
     * position is the value given to the load call, except setImageWithCallback, which passes 1;
     * onError is called when a download ends with no bitmap.
     */
    public interface OnPSImageViewListener{

        void onPSImageViewImageLoaded(Bitmap bitmap, int position);

        default void onError(){}
    }

    public String getLoadingUrl() {
        return mLoadingUrl;
    }

    public void setLoadingUrl(String loadingUrl) {
        mLoadingUrl = loadingUrl;
    }

    public void clearLoadingUrl(){
        mLoadingUrl = null;
    }

    public Drawable getDrawable(){

        return mImageView.getDrawable();
    }

    public void showLoading(boolean value){

        if (value){

            mProgressBar.setVisibility(View.VISIBLE);

        }else {

            mProgressBar.setVisibility(View.GONE);
        }
    }

    public void setImageScale(ImageView.ScaleType scaleType){

        mImageView.setScaleType(scaleType);
    }

    public void setImageCaption(String text){

        if (mTextView != null){

            mTextView.setText(text);
            mTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses position -1, clears the current image, and applies no rounding.
     */
    public void setImageFromUrl(String urlString, boolean reload){

        setImageFromUrl(urlString, reload, -1, true, false);
    }

    public void setImageFromUrl(String urlString, boolean reload, boolean clear){

        setImageFromUrl(urlString, reload, -1, clear, false);
    }

    /**
     * cancel(true) interrupts the background work, and AsyncTask then runs onCancelled instead of
     * onPostExecute, so the superseded result is not shown.
     */
    private void cancelLoadImageFromUrl(){

        if (mIsLoadingImage && mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED){

            mTask.cancel(true);
        }
    }

    /**
     * Packs the options as strings in the order url, reload, position, round, which doInBackground
     * parses back in that same order. roundImage can only request a circle; a rounded square needs
     * the Shape overload.
     */
    public void setImageFromUrl(String urlString, boolean reload, int position, boolean clear, boolean roundImage){

        cancelLoadImageFromUrl();

        if (clear){

            clearImage();
        }

        // A fresh task is needed for each load because an AsyncTask instance can execute only
        // once.
        mTask = new DownloadImageAsyncTask();
        String[] strings = {urlString, Boolean.toString(reload), Integer.toString(position), Boolean.toString(roundImage)};
        mTask.execute(strings);
    }

    public void setImageFromUrl(String urlString, Shape shape){

        setImageFromUrl(urlString, false, 0, true, shape);
    }

    /**
     * Options go through the constructor and only the URL is passed to execute, so params.length
     * is 1 and doInBackground keeps the constructor values.
     */
    public void setImageFromUrl(String urlString, boolean reload, int position, boolean clear, Shape shape){

        cancelLoadImageFromUrl();

        if (clear){

            clearImage();
        }

        mTask = new DownloadImageAsyncTask(reload, position, shape);
        mTask.execute(urlString);
    }

    /**
     * Inserts ".R<w>x<h>" before the extension. For example, ".../p/img.jpg" with 100x50 becomes
     * ".../p/img.R100x50.jpg". A file name without '.' gets the suffix appended. replace()
     * rewrites every occurrence of the file name within the URL.
     */
    public void setImageFromUrl(String urlString, int width, int height, boolean reload){

        String file = getFileNameFromUrl(urlString);
        int ext = file.lastIndexOf(".");
        String name = ext < 0 ? file : file.substring(0, ext);
        String extension = ext < 0 ? "" : file.substring(ext);
        String newFileName = String.format("%s.R%dx%d%s", name, width, height, extension);
        String url = urlString.replace(file, newFileName);
        setImageFromUrl(url, reload);
    }

    public void setColorFilter(int color){

        mImageView.setColorFilter(color);
    }

    /**
     * Cancels a pending URL load first so the resource set here is not replaced by that download.
     */
    public void setImageResource(int resId){

        cancelLoadImageFromUrl();
        mImageView.setImageResource(resId);
    }

    public void setImageDrawable(Drawable drawable){

        cancelLoadImageFromUrl();
        mImageView.setImageDrawable(drawable);
    }

    /**
     * Two decoding passes. With inJustDecodeBounds set, the first pass only fills outWidth and
     * outHeight; the sampling factor is derived from these and the view size, and the second pass
     * decodes the pixels.
     */
    public Bitmap getImageFromFilePath(String filePath) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Fades in only when the view had no drawable before, so replacing an existing image swaps it
     * without animation; it also hides the progress bar.
     */
    public void setImageBitmap(Bitmap bitmap, boolean animate){

        cancelLoadImageFromUrl();

        if(mImageView == null || mProgressBar == null) return;

        doCancelLoadImageTask();

        boolean startAnimation = mImageView.getDrawable() == null;

        mImageView.setImageBitmap(bitmap);

        if (animate && startAnimation){

            Animation animation = AnimationUtils.loadAnimation(localContext, R.anim.avatar_fade_in);
            mImageView.startAnimation(animation);
        }

        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Crops the central square of side min(width, height) and paints it as a circle of radius s/2
     * through a BitmapShader. For 300x200 this gives s=200, x=50, y=0 and r=100. A recycled input,
     * or any exception, returns the input unchanged.
     */
    private Bitmap getRoundedImage(Bitmap in){

        try {

            int s = Math.min(in.getWidth(), in.getHeight());
            int x = (in.getWidth() - s) / 2;
            int y = (in.getHeight() - s) / 2;

            if (!in.isRecycled()){

                Bitmap b = Bitmap.createBitmap(in, x, y, s, s);
                // createBitmap can return the source itself when the region covers the whole
                // bitmap, as for a square input; recycling it then would destroy b.
                if (b != in){

                    in.recycle();
                }

                Bitmap out = Bitmap.createBitmap(s, s, Config.ARGB_8888);

                Canvas c = new Canvas(out);
                Paint p = new Paint();
                p.setShader(new BitmapShader(b, TileMode.CLAMP, TileMode.CLAMP));
                p.setAntiAlias(true);
                float r = s/2.0f;
                c.drawCircle(r, r, r, p);
                return out;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return in;
    }

    /**
     * A current drawable that is null or not a BitmapDrawable throws, and the exception is caught,
     * leaving the image as it was. The drawable is still present when setImageBitmap runs, so no
     * fade plays.
     */
    public void roundImage(){

        try {

            BitmapDrawable bitmapDrawable = (BitmapDrawable) mImageView.getDrawable();
            Bitmap bitmap = bitmapDrawable.getBitmap();
            setImageBitmap(getRoundedImage(bitmap), true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same square crop as getRoundedImage, but the input is not recycled and the corners use the
     * radius from the psimageview_roundrect_corners dimension.
     */
    public Bitmap getRoundedRectImage(Bitmap in){

        try {

            int s = Math.min(in.getWidth(), in.getHeight());
            int x = (in.getWidth() - s) / 2;
            int y = (in.getHeight() - s) / 2;

            if (!in.isRecycled()){

                Bitmap b = Bitmap.createBitmap(in, x, y, s, s);

                Bitmap out = Bitmap.createBitmap(s, s, Config.ARGB_8888);

                Canvas c = new Canvas(out);
                Paint p = new Paint();
                p.setShader(new BitmapShader(b, TileMode.CLAMP, TileMode.CLAMP));
                p.setAntiAlias(true);

                int roundRectRadius = getContext().getResources().getDimensionPixelSize(R.dimen.psimageview_roundrect_corners);
                c.drawRoundRect(new RectF(0, 0, s, s), roundRectRadius, roundRectRadius, p);
                return out;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return in;
    }

    public void roundRectImage(){

        try {

            BitmapDrawable bitmapDrawable = (BitmapDrawable) mImageView.getDrawable();
            Bitmap bitmap = bitmapDrawable.getBitmap();
            setImageBitmap(getRoundedRectImage(bitmap), true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * INVISIBLE keeps the layout space. Within this class, only the download task's onPostExecute
     * or onCancelled makes the ImageView visible again.
     */
    public void clearImage(){

        doCancelLoadImageTask();
        mImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Always plays the fadein animation and hides the progress bar through loadComplete.
     */
    public void setImage(Drawable drawable){

        cancelLoadImageFromUrl();

        if (mImageView == null || mProgressBar == null) return;

        doCancelLoadImageTask();
        mImageView.setImageDrawable(drawable);
        loadComplete();
    }

    public void setImage(Bitmap bitmap){

        setImage(bitmap, true);
    }

    /**
     * With callAsyncListener false, loadComplete is skipped, so there is no fade and the progress
     * bar keeps its current visibility.
     */
    public void setImage(Bitmap bitmap, boolean callAsyncListener){

        cancelLoadImageFromUrl();

        if (mImageView == null || mProgressBar == null) return;

        doCancelLoadImageTask();
        mImageView.setImageBitmap(bitmap);
        if (callAsyncListener) loadComplete();
    }

    /**
     * Like setImage(Bitmap), but also reports the bitmap to the listener with position 1.
     */
    public void setImageWithCallback(Bitmap bitmap){

        cancelLoadImageFromUrl();

        if (mImageView == null || mProgressBar == null) return;

        doCancelLoadImageTask();
        mImageView.setImageBitmap(bitmap);
        loadComplete();

        if (mOnPSImageViewListener != null){

            mOnPSImageViewListener.onPSImageViewImageLoaded(bitmap, 1);
        }
    }

    /**
     * Reads only the cached file named after the URL, with no network fetch, and shows it when
     * found.
     */
    private class SetImageAsyncTask extends AsyncTask<String, Void, Bitmap> {

        private String urlString = null;

        public SetImageAsyncTask() {
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            Bitmap bitmap = null;

            String fileName = getFileNameFromUrl(params[0]);
            bitmap = PSImageUtils.getImageFromStorage(localContext, fileName, inSampleSize);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            super.onPostExecute(bitmap);

            if (bitmap != null){

                setImageBitmap(bitmap, true);
            }
        }
    }

    public void setImageFromUrl(String urlString) {

        setImageFromUrl(urlString, false);
    }

    public ImageView getImageView(){

        return mImageView;
    }

    private class DownloadImageAsyncTask extends AsyncTask<String, Void, Bitmap> {

        private String urlString = null;
        private boolean reload = false;
        private boolean round = false;
        private boolean roundRect = false;
        /**
         * Stays -1 for the Shape-less constructor unless doInBackground parses a position from
         * params.
         */
        private int position = -1;
        /**
         * Stays true unless a network fetch brought a bitmap. Only fetched bitmaps are written to
         * storage.
         */
        private boolean alreadyExist = true;

        public DownloadImageAsyncTask() {
        }

        /**
         * Shape.none leaves both round and roundRect false; the other two values set exactly one
         * of them.
         */
        public DownloadImageAsyncTask(boolean reload, int position, Shape shape) {

            this.reload = reload;
            this.position = position;
            this.round = shape == Shape.round;
            this.roundRect = shape == Shape.roundRect;
        }

        /**
         * Runs on the main thread before the background work. When the view is not laid out yet,
         * it is measured here, because calculateInSampleSize measures only on the main thread and
         * otherwise reads the measured size from this call.
         */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            mIsLoadingImage = true;
            mProgressBar.setVisibility(View.VISIBLE);
            if (getWidth() == 0 || getHeight() == 0) measure(0,0);
        }

        /**
         * The flag is cleared only if this is still mTask, because a newer task's onPreExecute has
         * already set it to true before this callback runs.
         */
        @Override
        protected void onCancelled() {

            super.onCancelled();

            mProgressBar.setVisibility(View.GONE);
            mImageView.setVisibility(View.VISIBLE);
            if (mTask == this) mIsLoadingImage = false;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            Bitmap bitmap = null;
            urlString = params[0];

            // params: url, reload, position, round
            if (params.length > 1){
                // Reached only through the String-params overload; a missing or non-numeric
                // params[2] throws here.
                reload = Boolean.parseBoolean(params[1]);
                position = Integer.parseInt(params[2]);
                round = Boolean.parseBoolean(params[3]);
            }

            String fileName = PSImageUtils.getFileNameFromUrl(urlString);

            // Tries the cached copy first; a failed read yields null, which triggers the network
            // fetch below.
            bitmap = PSImageUtils.getImageFromStorage(localContext, fileName, inSampleSize);

            if (bitmap == null || reload){

                Bitmap newBitmap = PSImageUtils.getBitmapFromUrl(urlString);

                // If the fetch fails, newBitmap is null and the cached bitmap, if one was read, is
                // kept, so a reload without network still shows the cached copy.
                if (bitmap != null && newBitmap != null && newBitmap != bitmap){

                    bitmap.recycle();
                    bitmap = null;
                }

                if (newBitmap != null){

                    alreadyExist = false;
                    bitmap = newBitmap;
                }
            }

            if (bitmap != null){

                String filename = PSImageUtils.getFileNameFromUrl(urlString);

                // Only freshly fetched bitmaps are written, since a cached hit is already on disk
                // under the same name.
                if (!alreadyExist){

                    PSImageUtils.saveToInternalStorage(localContext, bitmap, filename);
                }

                bitmap.recycle();
                bitmap = null;

                // Re-decode the cached file sampled to the view size
                bitmap = getImageFromFilePath(getFilePathByName(localContext, filename));
            }

            // With no bitmap, the rounding helpers hit a NullPointerException inside their try,
            // catch it and return the null input, so onPostExecute sees null and reports onError.
            if (round){

                return getRoundedImage(bitmap);
            }else if (roundRect){

                return getRoundedRectImage(bitmap);
            }else {

                return bitmap;
            }

        }

        /**
         * mIsLoadingImage is cleared before setImageBitmap, whose cancel check would otherwise
         * target this task, which is still RUNNING during onPostExecute.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {

            super.onPostExecute(bitmap);

            mImageView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mIsLoadingImage = false;

            if (bitmap != null) {

                setImageBitmap(bitmap, true);
                if (mOnPSImageViewListener != null)
                mOnPSImageViewListener.onPSImageViewImageLoaded(bitmap, position);
            } else {

                if (mOnPSImageViewListener != null)
                mOnPSImageViewListener.onError();
            }
        }
    }

    /**
     * Drops the listener so later load results and errors are not reported to it.
     */
    public void clearInstance(){

        mOnPSImageViewListener = null;
    }

    private void loadComplete(){

        Animation animation = AnimationUtils.loadAnimation(localContext, R.anim.fadein);
        mImageView.startAnimation(animation);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * In edit mode no children are created, so the editor shows an empty frame. Children are added
     * image, progress, caption, so later ones draw on top.
     */
    private void doInit(Context context){

        localContext = context;

        if (!isInEditMode()){

            mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
            // MULTIPLY tints the spinner's indeterminate drawable with the app color.
            mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.colorImageViewProgressBar), Mode.MULTIPLY);
            mProgressBar.setVisibility(View.GONE);

            mImageView = new ImageView(context);
            FrameLayout.LayoutParams progressLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            ViewGroup.LayoutParams imageLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            mProgressBar.setLayoutParams(progressLayoutParams);
            mImageView.setLayoutParams(imageLayoutParams);

            mImageView.setScaleType(ScaleType.CENTER_CROP);

            FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            mTextView = new TextView(context);
            mTextView.setGravity(Gravity.CENTER);
            mTextView.setBackgroundResource(android.R.color.transparent);
            mTextView.setLayoutParams(textLayoutParams);
            mTextView.setVisibility(View.GONE);

            addView(mImageView);
            addView(mProgressBar);
            addView(mTextView);
        }
    }

    /**
     * Unlike setImageResource, it leaves a pending URL load running, and animate plays the fade-in
     * even when a drawable was already shown.
     */
    public void setImageResourse(int resId , boolean animate){

        if(mImageView == null || mProgressBar == null) {
            return;
        }

        mImageView.setImageResource(resId);
        if (animate){

            Animation animation = AnimationUtils.loadAnimation(localContext, R.anim.avatar_fade_in);
            mImageView.startAnimation(animation);
        }

        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Uses the laid-out size, or the measured size when the view has not been laid out. It calls
     * measure only on the main thread; a background caller relies on the measurement from
     * onPreExecute.
     */
    private int calculateInSampleSize(Options options) {

        int destinationWidth = getWidth();
        int destinationHeight = getHeight();

        if (destinationWidth == 0 || destinationHeight == 0){

            if (Looper.myLooper() == Looper.getMainLooper()) measure(0,0);
            destinationWidth = getMeasuredWidth();
            destinationHeight = getMeasuredHeight();
        }

        return PSImageUtils.calculateInSampleSize(options, destinationWidth, destinationHeight);
    }

    private void doCancelLoadImageTask(){

        if (mIsLoadingImage && mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED){

            mTask.cancel(true);
        }
    }

    /**
     * Builds the absolute path inside the private directory named by
     * PSImageUtils.cachedMainFileDirectory; getDir creates that directory if it does not exist.
     */
    private static String getFilePathByName(Context context, String filename){

        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir(PSImageUtils.cachedMainFileDirectory, Context.MODE_PRIVATE);
        File path = new File(directory, filename);

        return path.getAbsolutePath();
    }
}
