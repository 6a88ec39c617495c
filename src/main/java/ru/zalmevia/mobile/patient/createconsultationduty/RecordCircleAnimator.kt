/*
 * Animates the scale of the recordBg circle to follow the input volume over the given number of
 * milliseconds.
 */
package ru.zalmevia.mobile.patient.createconsultationduty

import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView

import ru.zalmevia.mobile.patient.R

internal class RecordCircleAnimator(private val activity: CreateConsultationDutyActivity) : (Float, Int) -> Unit {
    override fun invoke(volume: Float, duration: Int) {
        val interpolator: TimeInterpolator = AccelerateDecelerateInterpolator()

        // The scale maps volume linearly onto 0.75 plus a quarter: volume 0 gives 0.75, 0.5 gives
        // 0.875, and 1 gives full size. Both axes get the same value, so the circle stays round.
        ObjectAnimator
            .ofFloat(activity.findViewById<ImageView>(R.id.recordBg), "scaleX", (volume * 0.25F) + 0.75F)
            .setDuration(duration.toLong())
            .also { it.interpolator = interpolator }
            .start()

        ObjectAnimator
            .ofFloat(activity.findViewById<ImageView>(R.id.recordBg), "scaleY", (volume * 0.25F) + 0.75F)
            .setDuration(duration.toLong())
            .also { it.interpolator = interpolator }
            .start()
    }
}
