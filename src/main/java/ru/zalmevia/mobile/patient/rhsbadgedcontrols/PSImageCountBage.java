/*
 * Shows an image with a number badge over it and animates the badge as its count changes. setCount
 * chooses between an instant update and two-phase scale animations. The show animation grows the
 * badge from 0.1 to 1.25 and settles at 1, and the hide animation swells to 1.25, then shrinks to
 * 0.1 before hiding. The mIsHiding flag is shared by setCount and the hide callbacks, so a nonzero
 * count that arrives during a hide stops the rest of the hide and plays the show animation
 * instead. Clipping is turned off on the containers so the scaled badge can draw past their edges.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ru.zalmevia.mobile.patient.R;

public class PSImageCountBage extends LinearLayout {
    private PSCountBage mViewBadge;
    /**
     * Boxed flag that the animated path of setCount unboxes, so it has to be assigned before any
     * animated update; initComponent does this.
     */
    private Boolean mIsSingleView;
    private FrameLayout mFrameLayoutRoot;
    private ImageView mImageView;
    /**
     * True from the start of a hide animation until the hide finishes or a show request cancels
     * it; the hide callbacks stop early when it is false.
     */
    private boolean mIsHiding;

    /**
     * Each animation phase lasts 300 ms, so a full show or hide takes 600 ms.
     */
    private final long ANIMATION_DURATION = 300;
    private final float MAX_SCALE = 1.25f;
    private final float MIN_SCALE = 0.1f;

    public void setImageResource(int resourceId) {
        mImageView.setImageResource(resourceId);
    }

    public int getCount() {
        return mViewBadge.getCount();
    }

    /**
     * isAnimated is unboxed, so it must not be null. Example: with the badge at 3, setCount(0,
     * true) plays the hide. If setCount(5, true) arrives during that hide, it sees mIsHiding,
     * clears it and plays the show, whose start sets 5. An animated change from 0 to 0 does
     * nothing, and a change from one nonzero value to another only updates the number.
     */
    public void setCount(int count, Boolean isAnimated) {
        if (isAnimated) {
            if (count == 0) {
                if (mViewBadge.getCount() != 0) {
                    doPlayHideAnimation(count);
                }
            } else {
                // During a hide the badge still holds its old nonzero count, so mIsHiding is what
                // shows that a show animation is needed.
                if (mViewBadge.getCount() == 0 || mIsHiding) {
                    mIsHiding = false;
                    doPlayShowAnimation(count);
                } else {
                    if (mIsSingleView) {
                        mViewBadge.setCount(count);
                    } else {
                        mViewBadge.setCountAnimated(count);
                    }
                }
            }
            return;
        }

        // Without animation, the count and visibility change at once; a zero count makes the badge
        // INVISIBLE, so it keeps its layout space.
        mViewBadge.setCount(count);
        if (count == 0) {
            mViewBadge.setVisibility(INVISIBLE);
        } else {
            mViewBadge.setVisibility(VISIBLE);
        }
    }

    public boolean getIsSingleView() {
        return mIsSingleView;
    }

    public void setIsSingleBadge(boolean isSingleView) {
        mIsSingleView = isSingleView;
        mViewBadge.setIsSingleBadge(isSingleView);
    }

    public void setPatientStyle() {
        mViewBadge.setPatientStyle();
    }

    public PSImageCountBage(Context context) {
        super(context);

        initComponent();
    }

    public PSImageCountBage(Context context, AttributeSet attrs) {
        super(context, attrs);

        initComponent();
    }

    public PSImageCountBage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initComponent();
    }

    /**
     * The count is set when the first phase starts, but the badge is made visible only when the
     * second phase starts. With setFillAfter(false), no scale is kept after a phase ends.
     */
    private void doPlayShowAnimation(final int count) {
        final ScaleAnimation showAnimation = new ScaleAnimation(MIN_SCALE, MAX_SCALE, MIN_SCALE, MAX_SCALE,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        showAnimation.setDuration(ANIMATION_DURATION);
        showAnimation.setFillAfter(false);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mViewBadge.setCount(count);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ScaleAnimation finalAnimation = new ScaleAnimation(MAX_SCALE, 1f, MAX_SCALE, 1f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                finalAnimation.setDuration(ANIMATION_DURATION);
                finalAnimation.setFillAfter(false);
                finalAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mViewBadge.setVisibility(VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                mViewBadge.startAnimation(finalAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mViewBadge.startAnimation(showAnimation);
    }

    /**
     * Each later step checks mIsHiding first, so a show started in the meantime is not undone by a
     * late hide callback.
     */
    private void doPlayHideAnimation(final int count) {
        mIsHiding = true;
        final ScaleAnimation showAnimation = new ScaleAnimation(1f, MAX_SCALE, 1f, MAX_SCALE,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        showAnimation.setDuration(ANIMATION_DURATION);
        showAnimation.setFillAfter(false);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!mIsHiding) {
                    return;
                }
                ScaleAnimation finalAnimation = new ScaleAnimation(MAX_SCALE, MIN_SCALE, MAX_SCALE, MIN_SCALE,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                finalAnimation.setDuration(ANIMATION_DURATION);
                finalAnimation.setFillAfter(false);
                finalAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!mIsHiding) {
                            return;
                        }
                        mIsHiding = false;
                        mViewBadge.setVisibility(INVISIBLE);
                        // The new count, normally 0, is applied only after the badge is hidden, so
                        // the old number stays visible while the badge shrinks.
                        mViewBadge.setCount(count);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                mViewBadge.startAnimation(finalAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mViewBadge.startAnimation(showAnimation);
    }

    /**
     * Inflates the layout without a parent and adds it at wrap-content size. setIsSingleBadge
     * assigns mIsSingleView before any animated setCount can unbox it, and setCount(0, false)
     * starts with the badge hidden.
     */
    private void initComponent() {
        View view = inflate(getContext(), R.layout.view_image_badged, null);

        ViewGroup.LayoutParams rootLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(rootLayoutParams);

        addView(view);

        mViewBadge = (PSCountBage)view.findViewById(R.id.viewBadge);
        setIsSingleBadge(false);

        mImageView = (ImageView)view.findViewById(R.id.imageView);
        mFrameLayoutRoot = (FrameLayout)view.findViewById(R.id.frameLayoutRoot);

        setCount(0, false);

        // Clipping is disabled on this frame, on the inner relative layout and on this view, so a
        // badge scaled to 1.25 is not cut off at their edges.
        mFrameLayoutRoot.setClipChildren(false);
        mFrameLayoutRoot.setClipToPadding(false);

        RelativeLayout relativeLayoutRoot = (RelativeLayout)view.findViewById(R.id.relativeLayoutRoot);
        relativeLayoutRoot.setClipChildren(false);
        relativeLayoutRoot.setClipToPadding(false);

        setClipChildren(false);
        setClipToPadding(false);

        setGravity(Gravity.CENTER);
    }
}
