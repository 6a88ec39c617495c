/*
 * Provides two view animations: a scale pop from or to 20% about the view's center that also sets
 * visibility, and an Animation subclass that resizes a RelativeLayout child by rewriting its
 * layout params on every frame.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class PSAnimationUtils {

    public static void circularShowView(View view, boolean show) {
        ScaleAnimation animation;

        if (show) {
            animation = new ScaleAnimation(0.2f, 1f, 0.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            animation = new ScaleAnimation(1f, 0.2f, 1f, 0.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }

        animation.setDuration(500);
        view.startAnimation(animation);
        // Visibility is set right after the animation starts, not when it ends.
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public static class ResizeAnimation extends Animation {
        private float mToHeight;
        private float mToWidth;
        private float mFromHeight;
        private float mFromWidth;

        private View mView;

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
            // Linear interpolation: going from 100 to 300 high, at interpolated time 0.5 the
            // height is 200.
            float height = (mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
            float width = (mToWidth - mFromWidth) * interpolatedTime + mFromWidth;

            // The view must have RelativeLayout.LayoutParams or this cast throws
            // ClassCastException.
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mView.getLayoutParams();

            // A negative start size, such as the MATCH_PARENT or WRAP_CONTENT constants, is kept
            // as is for the whole animation instead of being interpolated.
            if (mFromHeight < 0) {
                p.height = (int) mFromHeight;
            } else {
                p.height = (int) height;
            }

            if (mFromWidth < 0) {
                p.width = (int) mFromWidth;
            } else {
                p.width = (int) width;
            }

            mView.requestLayout();
        }
    }

}
