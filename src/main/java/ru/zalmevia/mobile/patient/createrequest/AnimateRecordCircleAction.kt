/*
 * Makes the record button background pulse with the microphone volume by scaling it on both axes.
 * The value 0 gives scale 0.75 and 1 gives 1.0; for example, 0.5 gives 0.875.
 */
package ru.zalmevia.mobile.patient.createrequest

import android.animation.ObjectAnimator
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import ru.zalmevia.mobile.patient.R

class AnimateRecordCircleAction(private val activity: CreateRequestActivity) : (Float, Int) -> Unit {
    override fun invoke(value: Float, duration: Int) {
        // One interpolator is shared by both animators so X and Y ease the same way over the same
        // duration.
        val interpolator = AccelerateDecelerateInterpolator()
        // With a single target value, ObjectAnimator starts from the view's current scale, so
        // rapid calls chain smoothly from wherever the last animation left off.
        ObjectAnimator.ofFloat(
            activity.findViewById<ImageView>(R.id.recordBg),
            "scaleX",
            0.75f + 0.25f * value
        )
            .setDuration(duration.toLong()).apply {
                this.interpolator = interpolator
                start()
            }
        ObjectAnimator.ofFloat(
            activity.findViewById<ImageView>(R.id.recordBg),
            "scaleY",
            0.75f + 0.25f * value
        )
            .setDuration(duration.toLong()).apply {
                this.interpolator = interpolator
                start()
            }
    }

}
