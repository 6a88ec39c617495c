/*
 * A FrameLayout that stacks a full-size ImageView, a centred progress spinner and a bottom
 * caption, and fills the image from resources, drawables, bitmaps, Glide or its own background
 * download. The download path starts in setImageFromUrl, which cancels any running task, can hide
 * the image and starts a DownloadImageAsyncTask. That task reads a cached file named after the
 * URL, downloads it when missing or when a reload is asked for, saves new bitmaps, decodes the
 * file again at a sample size fitted to the view, and can crop the result to a circle or a rounded
 * square. On the main thread it shows the result with a fade and reports to the listener. mTask
 * and mIsLoadingImage are shared between the view and the task; setImageResource,
 * setImageDrawable, setImage and setImageBitmap cancel a running task first, so a download that
 * finishes later can't replace the newer image.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSImageUtils;

public class PSImageView extends FrameLayout {

    /**
     * Chooses the post-processing the download task applies: round crops to a circle, roundRect to
     * a square with rounded corners, and none leaves the bitmap as decoded.
     */
    public enum Shape {
        none, round, roundRect
    }

    public static String getFileNameFromUrl(String urlString) {
        return urlString.substring(urlString.lastIndexOf('/') + 1);
    }

    /**
     * Glide fetches, caches and cross-fades on its own; this path does not touch mTask,
     * mIsLoadingImage or the progress bar.
     */
    public void loadImageWithGlide(String loadingUrl) {
        Glide.with(getContext())
                .load(loadingUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(mImageView);
    }

    /**
     * The custom target overrides setResource so the centre-cropped bitmap is wrapped in a
     * RoundedBitmapDrawable marked circular, and the view draws a circle instead of the plain
     * bitmap.
     */
    public void loadImageWithGlideCircular(String loadingUrl) {
        RequestBuilder<Bitmap> builder = Glide.with(getContext())
                .asBitmap()
                .load(loadingUrl)
                .centerCrop();
        BitmapImageViewTarget target = new BitmapImageViewTarget(mImageView) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(PSImageView.this.getContext().getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                mImageView.setImageDrawable(circularBitmapDrawable);
            }
        };
        builder.into(target);
    }

    /**
     * Each constructor forwards to the matching FrameLayout constructor and then builds the child
     * views in doInit.
     */
    public PSImageView(Context context) {
        super(context);
        doInit(context);
    }

    public PSImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        doInit(context);
    }

    public PSImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        doInit(context);
    }

    public void setOnPSImageViewListener(OnPSImageViewListener listener) {
        mOnPSImageViewListener = listener;
    }

    /**
     * Removes the image and shows or hides the spinner, but leaves a running download alone, so
     * that download can still set its bitmap later.
     */
    public void clearImageView(boolean loadingEnabled) {
        mImageView.setImageDrawable(null);
        mProgressBar.setVisibility(loadingEnabled ? VISIBLE : GONE);
    }

    public void setPlaceholderResource(int resId) {
        mPlaceholderResId = resId;
    }

    /**
     * -1 means no placeholder is set. With sticky true the id is reset to -1 after it is shown, so
     * later calls show nothing until setPlaceholderResource is called again.
     */
    public void showPlaceholder(boolean sticky) {
        if (mPlaceholderResId != -1) {
            mImageView.setImageResource(mPlaceholderResId);
        }

        if (sticky) mPlaceholderResId = -1;
    }

    /**
     * mLoadingUrl is only stored and returned by these three methods; the download task works from
     * the URL it is given.
     */
    public String getLoadingUrl() {
        return mLoadingUrl;
    }

    public void setLoadingUrl(String url) {
        mLoadingUrl = url;
    }

    public void clearLoadingUrl() {
        mLoadingUrl = null;
    }

    public Drawable getDrawable() {
        return mImageView.getDrawable();
    }

    public void showLoading(boolean show) {
        if (show) {
            mProgressBar.setVisibility(VISIBLE);
        } else {
            mProgressBar.setVisibility(GONE);
        }
    }

    public void setImageScale(ImageView.ScaleType scaleType) {
        mImageView.setScaleType(scaleType);
    }

    public void setImageCaption(String caption) {
        // mTextView is null in edit mode, because doInit then creates no children.
        if (mTextView != null) {
            mTextView.setText(caption);
            mTextView.setVisibility(VISIBLE);
        }
    }

    /**
     * The short forms use position -1, show the spinner and skip rounding.
     */
    public void setImageFromUrl(final String urlString, boolean reload) {
        setImageFromUrl(urlString, reload, -1, true, false);
    }

    public void setImageFromUrl(final String urlString, boolean reload, boolean showProgressIndicator) {
        setImageFromUrl(urlString, reload, -1, showProgressIndicator, false);
    }

    /**
     * Acts only while the flag set in onPreExecute is still on. cancel(true) may interrupt the
     * background thread, and AsyncTask then runs onCancelled instead of onPostExecute, so the old
     * result is never shown.
     */
    private void cancelLoadImageFromUrl(){
        if (mIsLoadingImage) {
            if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
                mTask.cancel(true);
            }
        }
    }

    /**
     * In this form reload, position and rounded travel as strings and are parsed back in
     * doInBackground; rounded maps to the circle shape only. A fresh task is built per call,
     * because an AsyncTask can be executed only once.
     */
    public void setImageFromUrl(final String urlString, boolean reload, int position,
                                boolean showProgressIndicator, boolean rounded) {

        cancelLoadImageFromUrl();

        // clearImage makes the ImageView INVISIBLE, which keeps its layout space, until
        // onPostExecute or onCancelled makes it visible again.
        if (showProgressIndicator) {
            clearImage();
        }

        mTask = new DownloadImageAsyncTask();
        mTask.execute(urlString, Boolean.toString(reload), Integer.toString(position),
                Boolean.toString(rounded));
    }

    /**
     * Uses no reload, position 0 and the spinner, with the shape passed through to the task.
     */
    public void setImageFromUrl(final String urlString,
                                Shape shape) {

        setImageFromUrl(urlString, false, 0, true, shape);
    }

    public void setImageFromUrl(final String urlString, boolean reload, int position,
                                boolean showProgressIndicator, Shape imageShape) {

        cancelLoadImageFromUrl();

        if (showProgressIndicator) {
            clearImage();
        }

        mTask = new DownloadImageAsyncTask(reload, position, imageShape);
        mTask.execute(urlString);
    }

    public void setImageFromUrl(final String urlString, int width, int height, boolean reload) {
        String fileName = getFileNameFromUrl(urlString);
        int lastIndexOf = fileName.lastIndexOf(".");
        String onlyName = fileName.substring(0, lastIndexOf);
        String extension = fileName.substring(lastIndexOf + 1);
        String newString = String.format("%s.R%dx%d.%s", onlyName, width, height, extension);

        String resultUrl = urlString.replace(fileName, newString);
        setImageFromUrl(resultUrl, reload);
    }

    public void setColorFilter(int color) {
        mImageView.setColorFilter(color);
    }

    /**
     * Cancelling first keeps a download that finishes later from overwriting this resource.
     */
    public void setImageResource(int resId) {
        cancelLoadImageFromUrl();
        mImageView.setImageResource(resId);
    }

    public void setImageDrawable(Drawable drawable) {
        cancelLoadImageFromUrl();
        mImageView.setImageDrawable(drawable);
    }

    /**
     * The first pass, with inJustDecodeBounds, only fills options with the image size. The second
     * pass decodes pixels downsampled by the computed inSampleSize. BitmapFactory.decodeFile
     * returns null when the file is missing or can't be decoded.
     */
    public Bitmap getImageFromFilePath(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateInSampleSize(options);
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        return bitmap;
    }

    public void setImageBitmap(Bitmap image, boolean animate) {
        cancelLoadImageFromUrl();

        if (mImageView == null || mProgressBar == null) return;

        doCancelLoadImageTask();

        // The fade is played only when the view had no drawable, so replacing an image swaps it
        // without animating again.
        boolean isSetImageFirst = mImageView.getDrawable() == null;
        mImageView.setImageBitmap(image);
        if (animate && isSetImageFirst) {
            Animation fadeIn = AnimationUtils.loadAnimation(localContext, R.anim.avatar_fade_in);
            mImageView.startAnimation(fadeIn);
        }
        mProgressBar.setVisibility(GONE);
    }

    /**
     * Centre-crops to a square of the shorter side and paints a circle through a shader. For a
     * 300x200 bitmap: newDimension 200, marginSide 50, marginTop 0, and a circle of radius 100 at
     * (100, 100). The input is recycled once a separate crop exists, so the caller must not use it
     * afterwards; a recycled input or an exception returns the input object.
     */
    private Bitmap getRoundedImage(Bitmap bitmap) {
        try {
            int newDimension = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int marginSide = (bitmap.getWidth() - newDimension) / 2;
            int marginTop = (bitmap.getHeight() - newDimension) / 2;
            if (bitmap.isRecycled() == false) {
                Bitmap smallBitmap = Bitmap.createBitmap(bitmap, marginSide, marginTop, newDimension,
                        newDimension);
                // createBitmap can hand back the source itself when the crop covers all of it;
                // recycling it then would destroy the shader's pixels.
                if (smallBitmap != bitmap) {
                    bitmap.recycle();
                }
                final Bitmap output = Bitmap.createBitmap(newDimension, newDimension, Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(output);

                final Paint paint = new Paint();
                BitmapShader shader = new BitmapShader(smallBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                paint.setAntiAlias(true);

                float r = newDimension / 2f;

                canvas.drawCircle(r, r, r, paint);
                return output;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public void roundImage() {
        try {
            // Works only when the current drawable is a BitmapDrawable; anything else throws
            // ClassCastException, which is caught and printed, and the image stays as it was.
            Bitmap bitmap = ((BitmapDrawable) mImageView.getDrawable()).getBitmap();
            Bitmap circleBitmap = getRoundedImage(bitmap);
            // The view already has a drawable here, so setImageBitmap plays no fade.
            setImageBitmap(circleBitmap, true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Same square crop as getRoundedImage, but corners use the psimageview_roundrect_corners
     * dimension and the input is never recycled, so the caller keeps using it.
     */
    public Bitmap getRoundedRectImage(Bitmap bitmap) {
        try {
            int newDimension = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int marginSide = (bitmap.getWidth() - newDimension) / 2;
            int marginTop = (bitmap.getHeight() - newDimension) / 2;
            if (bitmap.isRecycled() == false) {
                Bitmap smallBitmap = Bitmap.createBitmap(bitmap, marginSide, marginTop, newDimension,
                        newDimension);
                final Bitmap output = Bitmap.createBitmap(newDimension, newDimension, Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(output);

                final Paint paint = new Paint();
                BitmapShader shader = new BitmapShader(smallBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                paint.setAntiAlias(true);

                int roundPx = getContext().getResources().getDimensionPixelSize(R.dimen.psimageview_roundrect_corners);
                RectF rectF = new RectF(0, 0, newDimension, newDimension);
                canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

                return output;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public void roundRectImage() {
        try {
            Bitmap bitmap = ((BitmapDrawable) mImageView.getDrawable()).getBitmap();
            Bitmap roundRect = getRoundedRectImage(bitmap);
            setImageBitmap(roundRect, true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Cancels the download and hides the image without removing it; the spinner is not changed
     * here.
     */
    public void clearImage() {
        doCancelLoadImageTask();
        mImageView.setVisibility(INVISIBLE);
    }

    public void setImage(Drawable drawable) {
        cancelLoadImageFromUrl();

        if (mImageView == null || mProgressBar == null) return;

        doCancelLoadImageTask();
        // loadComplete then plays the fade and hides the spinner.
        mImageView.setImageDrawable(drawable);
        loadComplete();
    }

    public void setImage(Bitmap bmp) {
        setImage(bmp, true);
    }

    /**
     * With imageViewAndLoad false the bitmap is set without a fade and the spinner keeps its
     * current state.
     */
    public void setImage(Bitmap bmp, boolean imageViewAndLoad) {
        cancelLoadImageFromUrl();

        if (mImageView == null || mProgressBar == null) return;

        doCancelLoadImageTask();
        mImageView.setImageBitmap(bmp);
        if (imageViewAndLoad) {
            loadComplete();
        }
    }

    /**
     * Reports position 1 to the listener, whereas the download path reports the task's own
     * position.
     */
    public void setImageWithCallback(Bitmap bmp) {
        cancelLoadImageFromUrl();

        if (mImageView == null || mProgressBar == null) return;

        doCancelLoadImageTask();
        mImageView.setImageBitmap(bmp);
        loadComplete();
        if (mOnPSImageViewListener != null) {
            mOnPSImageViewListener.onPSImageViewImageLoaded(bmp, 1);
        }
    }

    public void setImageFromUrl(String url) {
        setImageFromUrl(url, false);
    }

    public ImageView getImageView() {
        return mImageView;
    }

    /**
     * Drops the listener so a task that finishes later calls no one back.
     */
    public void clearInstance() {
        mOnPSImageViewListener = null;
    }

    /**
     * Always plays R.anim.fadein, whatever was shown before, unlike setImageBitmap, which uses
     * avatar_fade_in only on a first image.
     */
    private void loadComplete() {
        Animation fadeIn = AnimationUtils.loadAnimation(localContext, R.anim.fadein);
        mImageView.startAnimation(fadeIn);
        mProgressBar.setVisibility(GONE);
    }

    private void doInit(Context context) {
        // localContext is kept for animations and for the storage calls made from the background
        // task.
        localContext = context;

        // In edit mode (layout preview) no children are created and the view fields stay null; the
        // null checks in the setters rely on this.
        if (!isInEditMode()) {
            mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
            // MULTIPLY tints the spinner's indeterminate drawable with the app colour.
            mProgressBar.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(context, R.color.colorImageViewProgressBar),
                    PorterDuff.Mode.MULTIPLY);
            mProgressBar.setVisibility(GONE);
            mImageView = new ImageView(context);

            // The spinner wraps its content and is centred, the image fills the frame, and the
            // caption spans the width at the bottom.
            LayoutParams params = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);

            ViewGroup.LayoutParams imageViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            mProgressBar.setLayoutParams(params);
            mImageView.setLayoutParams(imageViewParams);
            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LayoutParams captionParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

            mTextView = new TextView(context);
            mTextView.setGravity(Gravity.CENTER);
            mTextView.setBackgroundResource(android.R.color.transparent);
            mTextView.setLayoutParams(captionParams);
            mTextView.setVisibility(GONE);

            // FrameLayout draws later children on top, so adding the image first keeps the spinner
            // and caption above it.
            addView(mImageView);
            addView(mProgressBar);
            addView(mTextView);
        }
    }

    /**
     * Like setImageResource, but it does not cancel a running download; with loadComplete true the
     * fade plays on every call.
     */
    public void setImageResourse(int resId, boolean loadComplete) {
        if (mImageView == null || mProgressBar == null) return;

        mImageView.setImageResource(resId);
        if (loadComplete) {
            Animation fadeIn = AnimationUtils.loadAnimation(localContext, R.anim.avatar_fade_in);
            mImageView.startAnimation(fadeIn);
        }
        mProgressBar.setVisibility(GONE);
    }

    /**
     * Before layout the size is 0, so the unconstrained size from measure(0, 0) is used instead.
     * Only the main thread measures; other threads read the last measured size.
     */
    private int calculateInSampleSize(BitmapFactory.Options options) {
        final int width = getWidth();
        final int height = getHeight();
        int viewWidth = width;
        int viewHeight = height;

        // width was copied into viewWidth, so a zero in either dimension switches to the measured
        // size.
        if (0 == viewWidth || 0 == height) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                measure(0, 0);
            }
            viewWidth = getMeasuredWidth();
            viewHeight = getMeasuredHeight();
        }
        // Zero sizes are passed on too when the view has neither been laid out nor measured.
        return PSImageUtils.calculateInSampleSize(options, viewWidth, viewHeight);
    }

    /**
     * Same check as cancelLoadImageFromUrl; the setters call both in turn, and the second cancel
     * on an already cancelled task has no further effect.
     */
    private void doCancelLoadImageTask() {
        if (mIsLoadingImage) {
            if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
                mTask.cancel(true);
            }
        }
    }

    protected ImageView mImageView;
    private String mLoadingUrl;
    private TextView mTextView;
    private DownloadImageAsyncTask mTask;
    private ProgressBar mProgressBar;
    /**
     * True from a task's onPreExecute until its onPostExecute, or until onCancelled of the task
     * still held in mTask.
     */
    private boolean mIsLoadingImage = false;
    /**
     * -1 marks that no placeholder is set.
     */
    private int mPlaceholderResId = -1;

    /**
     * Passed to getImageFromStorage for the cache read; the later decode from file uses
     * calculateInSampleSize instead.
     */
    public int inSampleSize = 1;

    private Context localContext;

    /**
     * Defaults are overwritten either by the Shape constructor or by the string arguments in
     * doInBackground. alreadyExist stays true until a download succeeds, and decides whether the
     * bitmap is written to storage.
     */
    private class DownloadImageAsyncTask extends AsyncTask<String, Void, Bitmap> {
        private String urlString = null;
        private boolean reload = false;
        private boolean round = false;
        private boolean roundRect = false;
        private int position = -1;
        private boolean alreadyExist = true;

        public DownloadImageAsyncTask() {
            super();
        }

        public DownloadImageAsyncTask(boolean bReload, int iPosition, Shape imageShape) {
            super();
            reload = bReload;
            position = iPosition;
            round = (imageShape == Shape.round);
            roundRect = (imageShape == Shape.roundRect);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mIsLoadingImage = true;
            mProgressBar.setVisibility(VISIBLE);
            // Measuring here on the main thread gives calculateInSampleSize, which runs later on
            // the background thread and can't measure, a size to read.
            if (0 == getWidth() || 0 == getHeight()) {
                measure(0, 0);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A newer task may already be in mTask; a stale task must not hide that task's spinner
            // or clear the flag.
            if (mTask != this) return;
            mProgressBar.setVisibility(GONE);
            mImageView.setVisibility(VISIBLE);
            mIsLoadingImage = false;
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            urlString = args[0];
            // Only the string form of setImageFromUrl passes more than one argument; args[3] sets
            // round only, so roundRect stays false there.
            if (args.length > 1) {
                reload = Boolean.parseBoolean(args[1]);
                position = Integer.parseInt(args[2]);
                round = Boolean.parseBoolean(args[3]);
            }

            Bitmap bitmap = null;
            String name = PSImageUtils.getFileNameFromUrl(urlString);

            bitmap = PSImageUtils.getImageFromStorage(localContext, name, inSampleSize);
            // With reload set and a failed download, temp is null and the cached copy, if one
            // was read, is kept and shown.
            if (bitmap == null || reload) {
                Bitmap temp = PSImageUtils.getBitmapFromUrl(urlString);
                // When both a cached and a downloaded bitmap exist, the cached one is recycled
                // before it is replaced.
                if (!(bitmap == null || temp == null)) {
                    if (bitmap != temp) {
                        bitmap.recycle();
                    }
                }
                if (temp != null) {
                    alreadyExist = false;
                    bitmap = temp;
                }
            }

            // Each result makes a round trip: it is saved if new, recycled, then decoded again
            // from the file at a sample size fitted to the view, so the shown bitmap is
            // downsampled.
            if (bitmap != null) {
                String urlName = PSImageUtils.getFileNameFromUrl(urlString);
                if (!alreadyExist) {
                    PSImageUtils.saveToInternalStorage(localContext, bitmap, urlName);
                }
                bitmap.recycle();

                String filePath = PSFileUtils.getFilePathByName(localContext, urlName);
                bitmap = getImageFromFilePath(filePath);

                if (round) {
                    return getRoundedImage(bitmap);
                } else if (roundRect) {
                    return getRoundedRectImage(bitmap);
                }

                return bitmap;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // The flag is cleared before setImageBitmap, so the cancel checks inside it do nothing
            // while this task finishes.
            mImageView.setVisibility(VISIBLE);
            mProgressBar.setVisibility(GONE);
            mIsLoadingImage = false;

            if (result != null) {
                setImageBitmap(result, true);
                if (mOnPSImageViewListener != null) {
                    mOnPSImageViewListener.onPSImageViewImageLoaded(result, position);
                }
            } else if (mOnPSImageViewListener != null) {
                mOnPSImageViewListener.onError();
            }
        }
    }

    /**
     * Reads only the cached file for the URL and shows it when found, with no spinner, download or
     * listener call.
     */
    private class SetImageAsyncTask extends AsyncTask<String, Void, Bitmap> {
        private String urlString = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            Bitmap bitmap = null;

            String name = PSImageView.getFileNameFromUrl(args[0]);
            bitmap = PSImageUtils.getImageFromStorage(localContext, name, inSampleSize);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result != null) {
                setImageBitmap(result, true);
            }
        }
    }

    /**
     * onError has an empty default, so implementers may handle only successful loads.
     */
    public interface OnPSImageViewListener {
        void onPSImageViewImageLoaded(Bitmap bitmap, int position);

        default void onError() {
        }
    }

    private OnPSImageViewListener mOnPSImageViewListener;


}
