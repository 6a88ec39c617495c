/*
 * Draws a slide-to-answer call control: the user drags a selector image and drops it on the answer
 * or cancel target. A touch-down on the selector records where inside it the finger landed and
 * arms touchFlag. The root's listener then moves the selector by margins, fades it by horizontal
 * position and shows the big image of any target it overlaps. On release over a target it hides
 * the selector and calls the matching OnDialerListener method; elsewhere it restores the
 * selector's original layout params. init must run before any touch, since it wires the listeners
 * and captures those params.
 */
package ru.zalmevia.mobile.webrtc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.zalmevia.mobile.webrtc.R;
import ru.zalmevia.mobile.webrtc.utils.DeviceHelper;

public class PSDialer extends RelativeLayout {


    public interface OnDialerListener {

        void OnDialerAnswer();

        void OnDialerCancel();
    }

    private boolean touchFlag;
    private int mStartSelectorPosX;
    private int mStartSelectorPosY;
    private ViewGroup.LayoutParams mImageParams;
    private ImageView mIvCancel, mIvAnswer, mIvCancelBig, mIvAnswerBig, mIvSelector;
    private RelativeLayout mRlRoot;
    private OnDialerListener mOnDialerListener;
    private Context mContext;
    /**
     * Set while the selector overlaps the answer or cancel target; they decide what a release does
     * and relax the overlap test in isIntercept.
     */
    private boolean mDropFlagAnswer, mDropFlagCancel;

    public PSDialer(Context context) {
        super(context);
        mContext = context;
        init(context);
    }

    public PSDialer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context);
    }

    public PSDialer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init(context);
    }

    /**
     * Skipped in the layout editor preview, which leaves every view field null.
     */
    public void init(Context context) {
        mContext = context;
        if (!isInEditMode()) {
            View rootView = inflate(mContext, R.layout.view_dialer, null);
            rootView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(rootView);
            mRlRoot = (RelativeLayout) rootView.findViewById(R.id.rlRoot);
            mRlRoot.setOnTouchListener(onRootTouchListener);
            mIvAnswer = (ImageView) rootView.findViewById(R.id.ivAnswer);
            mIvCancel = (ImageView) rootView.findViewById(R.id.ivCancel);
            mIvAnswerBig = (ImageView) rootView.findViewById(R.id.ivAnswerBig);
            mIvCancelBig = (ImageView) rootView.findViewById(R.id.ivCancelBig);
            mIvSelector = (ImageView) rootView.findViewById(R.id.ivSelector);
            mIvSelector.setOnTouchListener(onTouchListener);
            // Kept so setSelectorDefaultPosition can put the selector back where the layout placed
            // it.
            mImageParams = mIvSelector.getLayoutParams();
        }
    }

    OnTouchListener onRootTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // Events act only after a touch-down on the selector itself; a drag started elsewhere
            // on the root is consumed but ignored.
            if (touchFlag) {
                System.err.println("Display If  Part ::->" + touchFlag);
                final int action = ev.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_UP: {

                        touchFlag = false;

                        // Only a drop on a target fires a callback; both flags are cleared
                        // afterwards so the next drag starts clean.
                        if (mDropFlagAnswer || mDropFlagCancel) {
                            mIvSelector.setAlpha(0F);
                            if (mDropFlagCancel && mOnDialerListener != null)
                                mOnDialerListener.OnDialerCancel();

                            if (mDropFlagAnswer && mOnDialerListener != null)
                                mOnDialerListener.OnDialerAnswer();

                            mDropFlagAnswer = false;
                            mDropFlagCancel = false;
                        } else {
                            setSelectorDefaultPosition();
                        }
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {

                        // Subtracting the grab offset keeps the same point of the selector under
                        // the finger, and the position is then clamped inside the root. For a 600
                        // px root and a 100 px selector xMax is 500, so a touch at 560 grabbed 40
                        // px in gives 520, which is clamped to 500.
                        int xPos = (int) ev.getX() - mStartSelectorPosX;
                        int yPos = (int) ev.getY() - mStartSelectorPosY;
                        int xMax = mRlRoot.getWidth() - (mIvSelector).getWidth();
                        int yMax = mRlRoot.getHeight() - (mIvSelector).getHeight();

                        if (xPos > xMax) {
                            xPos = xMax;
                        } else if (xPos < 0) {
                            xPos = 0;
                        }

                        if (yPos > yMax) {
                            yPos = yMax;
                        } else if (yPos < 0) {
                            yPos = 0;
                        }

                        // The new params are a square twice selector_btn_width wide, with the
                        // clamped position as the top and left margins.
                        int mySize = getResources().getDimensionPixelSize(R.dimen.selector_btn_width) * 2;
                        LayoutParams params = new LayoutParams(new ViewGroup.MarginLayoutParams(mySize, mySize));
                        params.setMargins(xPos, yPos, 0, 0);

                        // The position fade applies only while no target is hit; over a target the
                        // alpha is forced close to zero instead.
                        if (!mDropFlagAnswer && !mDropFlagCancel) {
                            mIvSelector.setAlpha(getAlphaPercent(xPos + mIvSelector.getWidth() / 2));
                        }

                        // Each target is tested separately. A miss hides that target's big image
                        // unless the other target's flag, still holding its value from the
                        // previous move, is set.
                        if (isIntercept(mIvSelector, mIvAnswer, mDropFlagAnswer)) {
                            setVisibleBtn(true, mIvAnswer, mIvAnswerBig);
                            mIvSelector.setAlpha(0.001F);
                            mDropFlagAnswer = true;
                        } else {
                            if (!mDropFlagCancel)
                                setVisibleBtn(false, mIvAnswer, mIvAnswerBig);

                            mDropFlagAnswer = false;
                        }

                        if (isIntercept(mIvSelector, mIvCancel, mDropFlagCancel)) {
                            setVisibleBtn(true, mIvCancel, mIvCancelBig);
                            mIvSelector.setAlpha(0.001F);
                            mDropFlagCancel = true;

                        } else {
                            if (!mDropFlagAnswer)
                                setVisibleBtn(false, mIvCancel, mIvCancelBig);

                            mDropFlagCancel = false;

                        }
                        mIvSelector.setLayoutParams(params);
                        break;
                    }
                }
            }
            return true;
        }
    };

    OnTouchListener onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns false so the touch is not consumed here and can reach the root listener,
            // which handles the drag.
            final int action = event.getActionMasked();

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    touchFlag = true;
                    mStartSelectorPosX = (int) event.getX();
                    mStartSelectorPosY = (int) event.getY();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    touchFlag = false;
                    break;
                }
            }
            return false;
        }
    };

    public void setSelectorDefaultPosition() {
        if (mImageParams != null) {
            mIvSelector.setLayoutParams(mImageParams);
        }
        mIvSelector.setAlpha(1F);
    }

    public void setOnDialerListener(OnDialerListener onDialerListener) {
        mOnDialerListener = onDialerListener;
    }

    /**
     * Maps the selector's centre x to an alpha that is 1 at the view's middle and falls linearly
     * toward the target on that side. With a 600 px view, half is 300; if the answer target's left
     * edge is at 500, top is -4, and x = 400 gives left = -100, so res = 100 - 25 = 75 and alpha
     * 0.75, while x = 500 gives 0.5. The cancel side mirrors this using the cancel target's right
     * edge.
     */
    private float getAlphaPercent(float x) {
        float width = (float) (getWidth() / 2);
        float res;
        if (x > width) {
            float top = (width - (float) mIvAnswer.getLeft()) / 50;
            float left = width - x;
            res = 100 - (left / top);
        } else {
            float top = ((float) mIvCancel.getRight() - width) / 50;
            float left = x - width;
            res = 100 - (left / top);
        }
        res = res / 100;
        Log.w("ALPHA", "posX=" + x + " res=" + res);
        return res;
    }

    /**
     * Tests bounding-box overlap of view1 and view2, with view1's left and right edges pulled in
     * by 25 dp unless mDrop is already set. Entering a target therefore needs deeper horizontal
     * overlap than staying on it.
     */
    private boolean isIntercept(View view1, View view2, boolean mDrop) {
        float cx = view1.getLeft();
        float cy = view1.getTop();
        int px = 0;
        if (!mDrop) {
            px = (int) DeviceHelper.dpToPx(25);
        }
        return cx + px < view2.getRight() && view1.getRight() - px > view2.getLeft() && cy < view2.getBottom()
                && view1.getBottom() > view2.getTop();
    }

    /**
     * On Lollipop and later the big image scales from 0.2 to full size or back over 200 ms about
     * its centre, and only when its visibility actually changes; older versions just switch
     * visibility.
     */
    private void setVisibleBtn(boolean visible, View btn, View btnBig) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            boolean isBtnBigShown = btnBig.getVisibility() == VISIBLE;
            if (isBtnBigShown != visible) {
                ScaleAnimation animation;
                if (visible) {
                    animation = new ScaleAnimation(0.2f, 1f, 0.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                } else {
                    animation = new ScaleAnimation(1f, 0.2f, 1f, 0.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                }
                animation.setDuration(200L);
                btnBig.startAnimation(animation);
                btnBig.setVisibility(visible ? VISIBLE : INVISIBLE);
            }
        } else {
            btnBig.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

}
