/*
 * Shows five tappable images as a rating row. Tapping the nth image assigns rating n, and the
 * setter redraws the row and reports the value to an optional listener. Values are not clamped, so
 * any Int is stored.
 */
package ru.zalmevia.mobile.patient.ui.consultationrating

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import kotlinx.android.synthetic.main.view_consultation_rating_bar.view.*
import ru.zalmevia.mobile.patient.R

class ConsultationRatingBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private var onRatingChange: ((rating: Int) -> Unit)? = null

    /**
     * Every assignment refreshes the images and fires the listener, whether it comes from a tap or
     * from code and even when the value is unchanged, so setting 3 twice reports 3 twice.
     */
    var rating: Int = 0
        set(value) {
            field = value
            updateViews()
        }

    init {
        inflate(context, R.layout.view_consultation_rating_bar, this)
        imageViewRating1.setOnClickListener {
            rating = 1
        }
        imageViewRating2.setOnClickListener {
            rating = 2
        }
        imageViewRating3.setOnClickListener {
            rating = 3
        }
        imageViewRating4.setOnClickListener {
            rating = 4
        }
        imageViewRating5.setOnClickListener {
            rating = 5
        }
    }

    private fun updateViews() {
        // Image n is selected when rating is at least n, so rating 3 selects images 1 to 3, and 0
        // or below selects none.
        imageViewRating1.isSelected = rating >= 1
        imageViewRating2.isSelected = rating >= 2
        imageViewRating3.isSelected = rating >= 3
        imageViewRating4.isSelected = rating >= 4
        imageViewRating5.isSelected = rating >= 5
        onRatingChange?.invoke(rating)
    }

    fun setOnRatingChange(onRatingChange: (rating: Int) -> Unit) {
        this.onRatingChange = onRatingChange
    }

    /**
     * This only blocks taps; the rating can still be assigned in code.
     */
    fun setRatingClickable(value: Boolean) {
        imageViewRating1.isClickable = value
        imageViewRating2.isClickable = value
        imageViewRating3.isClickable = value
        imageViewRating4.isClickable = value
        imageViewRating5.isClickable = value
    }
}
