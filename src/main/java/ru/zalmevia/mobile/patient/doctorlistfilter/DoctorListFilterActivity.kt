/*
 * Lets the user pick at most one of four sort options and a price range for a doctor list, then
 * stores the choice and closes. The current settings are read from DoctorListSortManager under the
 * integer mode passed in the launch intent, and a copy with the user's edits is written back under
 * the same mode before finishing with RESULT_OK. The four checkboxes share one listener that
 * unchecks the others, so they behave like a radio group that can also be left empty. Price fields
 * are clamped to the settings' min and max when they lose focus, and again just before applying.
 */
package ru.zalmevia.mobile.patient.doctorlistfilter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils

class DoctorListFilterActivity : AppCompatActivity() {

    /**
     * The four sort checkboxes, filled in bindViews; used for mutual exclusion, for clearing on
     * reset and when no stored sort type matches.
     */
    private lateinit var checkBoxArray: Array<CheckBox>
    private lateinit var checkBoxSortByClosestSlot: CheckBox
    private lateinit var checkBoxSortByExperience: CheckBox
    private lateinit var checkBoxSortByName: CheckBox
    private lateinit var checkBoxSortByPrice: CheckBox

    private lateinit var editTextPriceFrom: EditText
    private lateinit var editTextPriceTo: EditText

    private lateinit var toolbar: Toolbar
    private lateinit var viewReset: View
    private lateinit var viewApply: View

    companion object {
        private const val EXTRA_MODE = "EXTRA_MODE"

        @JvmStatic
        fun createIntent(context: Context, mode: Int): Intent {
            return Intent(context, DoctorListFilterActivity::class.java).putExtra(
                EXTRA_MODE,
                mode
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_doctor_list_filter)

        bindViews()

        val intent = intent
        // A missing extra gives -1, which is still used as the key for both reading and writing.
        val mode = intent.getIntExtra(EXTRA_MODE, -1)

        val doctorListSort = DoctorListSortManager[mode]

        // A null or unlisted sort type checks nothing and clears every box instead.
        when (doctorListSort.sortType) {
            FilterSortType.CLOSEST_SLOT -> checkBoxSortByClosestSlot
            FilterSortType.EXPERIENCE -> checkBoxSortByExperience
            FilterSortType.FIO -> checkBoxSortByName
            FilterSortType.PRICE -> checkBoxSortByPrice
            else -> null
        }?.apply {
            isChecked = true
        } ?: run {
            checkBoxArray.forEach {
                it.isChecked = false
            }
        }

        // Unchecking the other boxes fires this listener again with isChecked false, which does
        // nothing, so there is no loop. Unchecking the only checked box leaves none checked, and
        // getSortType then returns null.
        val onCheckedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                checkBoxArray.forEach {
                    if (it != buttonView) {
                        it.isChecked = false
                    }
                }
            }
        }

        // Registered after the initial check above, so restoring the stored sort does not run the
        // listener.
        checkBoxArray.forEach {
            it.setOnCheckedChangeListener(onCheckedChangeListener)
        }

        // Hints show the allowed bounds, while the text fields below show the previously chosen
        // prices, clamped at once.
        doctorListSort.minPrice?.apply {
            editTextPriceFrom.hint = toString()
        }

        doctorListSort.priceFrom?.apply {
            editTextPriceFrom.setText(toString())
            correctPrice(editTextPriceFrom, doctorListSort)
        }

        doctorListSort.maxPrice?.apply {
            editTextPriceTo.hint = toString()
        }

        doctorListSort.priceTo?.apply {
            editTextPriceTo.setText(toString())
            correctPrice(editTextPriceTo, doctorListSort)
        }

        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        editTextPriceFrom.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                correctPrice(editTextPriceFrom, doctorListSort)
            }
        }

        editTextPriceTo.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                correctPrice(editTextPriceTo, doctorListSort)
            }
        }

        editTextPriceTo.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                editTextPriceTo.clearFocus()//losing focus lets the focus listener correct the price
                PSCommonUtils.hideSoftKeyboard(editTextPriceTo)
                true
            } else {
                false
            }
        }

        // Reset clears the checkboxes and both fields, then applies immediately, so the stored
        // sort type and both prices become null.
        viewReset.setOnClickListener {
            checkBoxArray.forEach {
                it.isChecked = false
            }

            editTextPriceFrom.setText(null)
            editTextPriceTo.setText(null)

            applyFilter(mode, doctorListSort)
        }

        viewApply.setOnClickListener {
            applyFilter(mode, doctorListSort)
        }
    }

    /**
     * Blank text, and text that is not a valid Int (including values too large for Int), is left
     * as it is. Only one bound is applied: with min 500 and max 3000, "200" becomes "500", "4000"
     * becomes "3000", and "1200" is rewritten unchanged.
     */
    private fun correctPrice(editText: EditText, doctorListSort: DoctorListSort) {
        val text = editText.text.toString()

        if (text.isBlank()) {
            return
        }

        var priceInteger = text.toIntOrNull() ?: return

        val minPrice = doctorListSort.minPrice
        val maxPrice = doctorListSort.maxPrice

        if (minPrice != null && priceInteger < minPrice) {
            priceInteger = minPrice
        } else if (maxPrice != null && priceInteger > maxPrice) {
            priceInteger = maxPrice
        }

        editText.setText(priceInteger.toString())
    }

    private fun bindViews() {
        toolbar = findViewById(R.id.toolbar)

        checkBoxSortByClosestSlot = findViewById(R.id.checkBoxSortByClosestSlot)
        checkBoxSortByExperience = findViewById(R.id.checkBoxSortByExperience)
        checkBoxSortByName = findViewById(R.id.checkBoxSortByName)
        checkBoxSortByPrice = findViewById(R.id.checkBoxSortByPrice)

        editTextPriceFrom = findViewById(R.id.editTextPriceFrom)
        editTextPriceTo = findViewById(R.id.editTextPriceTo)

        viewReset = findViewById(R.id.viewReset)
        viewApply = findViewById(R.id.viewApply)

        // Only used for iteration, so its order does not affect which sort type is chosen.
        checkBoxArray = arrayOf(
            checkBoxSortByClosestSlot,
            checkBoxSortByExperience,
            checkBoxSortByName,
            checkBoxSortByPrice
        )
    }

    private fun getSortType(): FilterSortType? {
        // The first checked box in this order wins, though the listener keeps at most one checked.
        return when {
            checkBoxSortByClosestSlot.isChecked -> FilterSortType.CLOSEST_SLOT
            checkBoxSortByExperience.isChecked -> FilterSortType.EXPERIENCE
            checkBoxSortByName.isChecked -> FilterSortType.FIO
            checkBoxSortByPrice.isChecked -> FilterSortType.PRICE
            else -> null
        }
    }

    /**
     * Clamps both fields again because the field being edited may still have focus and was never
     * corrected. A blank field becomes a null price, and copy keeps every other field of the
     * settings, such as minPrice and maxPrice.
     */
    private fun applyFilter(mode: Int, doctorListSort: DoctorListSort) {
        correctPrice(editTextPriceFrom, doctorListSort)
        correctPrice(editTextPriceTo, doctorListSort)

        val newDoctorListSort = doctorListSort.copy(
            sortType = getSortType(),
            priceFrom = editTextPriceFrom.text.toString().toIntOrNull(),
            priceTo = editTextPriceTo.text.toString().toIntOrNull()
        )
        DoctorListSortManager[mode] = newDoctorListSort

        setResult(Activity.RESULT_OK)
        finish()
    }
}
