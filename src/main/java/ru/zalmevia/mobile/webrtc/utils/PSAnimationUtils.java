/*
 * View animation helpers. circularShowView scales a view from or to 20% of its size around its
 * centre and switches its visibility at once. ResizeAnimation interpolates a view's layout width
 * and height on each frame.
 */
package ru.zalmevia.mobile.webrtc.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class PSAnimationUtils {

    /** View for animation
     * param view - view for animation
     * param isShow - if True animation showing view, else animation hide view*/
    public static void circularShowView(View view, boolean isShow) {
        ScaleAnimation scaleAnimation;
        if(isShow){
            scaleAnimation = new ScaleAnimation(0.2f, 1f, 0.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        else {
            scaleAnimation = new ScaleAnimation(1f, 0.2f, 1f, 0.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }

        scaleAnimation.setDuration(500);
        view.startAnimation(scaleAnimation);

        // Visibility changes as soon as the animation starts rather than when it ends.
        int visibility = isShow ? View.VISIBLE : View.GONE;
        view.setVisibility(visibility);
    }

    public static class ResizeAnimation extends Animation {

        private float mToHeight;
        private float mToWidth;
        private float mFromHeight;
        private float mFromWidth;
        private View mView;

        /**
         * Sizes are pixel values written into layout params; the duration is fixed at 300 ms.
         */
        public ResizeAnimation(View v, float fromWidth, float fromHeight, float toWidth, float toHeight) {
            mToHeight = toHeight;
            mToWidth = toWidth;
            mFromHeight = fromHeight;
            mFromWidth = fromWidth;
            mView = v;
            setDuration(300);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float height = 0;
            float width = 0;

            // Linear blend: from 100 to 300 at interpolatedTime 0.25 gives 150.
            height = (mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
            width = (mToWidth - mFromWidth) * interpolatedTime + mFromWidth;
            // The cast requires the view's parent to be a RelativeLayout.
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mView.getLayoutParams();
            // A negative start value such as MATCH_PARENT (-1) or WRAP_CONTENT (-2) is written
            // unchanged on every frame instead of being interpolated.
            if(mFromHeight < 0){
                p.height = (int) mFromHeight;
            }
            else
            {
                p.height = (int) height;
            }

            if(mFromWidth < 0){
                p.width = (int) mFromWidth;
            }
            else
            {
                p.width = (int) width;
            }
            // Needed so the changed params are applied in the next layout pass.
            mView.requestLayout();
        }
    }
}
