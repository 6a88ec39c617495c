/*
 * Rotates a view half a turn about its vertical centre line, switching visibility from one view to
 * the other at the midpoint. It runs 700 ms with ease-in-out timing, and reverse() flips the
 * rotation sign and swaps the two views.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class PSCountBageAnimation extends Animation {
    public static final int ANIMATION_DURATION = 700;
    private float mCenterX;
    private float mCenterY;
    private Camera mCamera;
    /**
     * May be the same view, as PSCountBage passes; then the GONE and VISIBLE calls below leave it
     * visible.
     */
    private View fromView;
    private View toView;
    private boolean forward = true;

    public PSCountBageAnimation(View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;
        setDuration(ANIMATION_DURATION);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public void reverse() {
        forward = false;
        View temp = toView;
        toView = fromView;
        fromView = temp;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Integer division happens before widening: width 21 gives 10.
        mCenterX = width / 2;
        mCenterY = height / 2;
        mCamera = new Camera();

    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final double PI = 3.141592653589793;

        // The PI factors cancel, leaving 180 degrees times the interpolated time.
        float degress = (float) (PI * interpolatedTime * 180 / PI);

        // The second half subtracts 180 so the face turns back toward the viewer: at 0.75, 135
        // becomes -45, mirroring 45 at 0.25.
        if (interpolatedTime >= .5f) {
            degress -= 180.f;
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }

        // Forward runs negate the angle; reversed runs keep it positive.
        if (forward) degress = -degress;

        final Matrix matrix = t.getMatrix();

        // save and restore keep each frame's rotation from accumulating in the shared Camera.
        mCamera.save();

        mCamera.rotateY(degress);
        mCamera.getMatrix(matrix);
        mCamera.restore();

        // Moves the pivot to the view centre so the rotation turns about the middle rather than
        // the left edge.
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
