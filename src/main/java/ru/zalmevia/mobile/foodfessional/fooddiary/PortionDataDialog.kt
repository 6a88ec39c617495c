/*
 * Shows a form for a product's name, serving size and unit, filled from the product given to
 * newInstance, and on confirm hands a new Product to the callback from setOnAction. The unit is
 * chosen by three text views that exclude each other, and the choice is kept in selectedUnit.
 * Confirm checks the name, the size and the unit in that order and stops at the first gap.
 */
package ru.zalmevia.mobile.foodfessional.fooddiary

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import ru.zalmevia.mobile.foodfessional.R
import ru.zalmevia.mobile.foodfessional.api.models.FoodDiaryUnitType
import ru.zalmevia.mobile.foodfessional.api.models.Product

class PortionDataDialog : DialogFragment() {
    /**
     * Read to prefill the form when the view is created, then replaced on confirm by the Product
     * built from the form, which keeps the earlier id.
     */
    var product: Product? = null
    /**
     * Stays UNKNOWN until the prefill or a unit tap sets it, and confirm refuses to go on while it
     * does.
     */
    private var selectedUnit: FoodDiaryUnitType = FoodDiaryUnitType.UNKNOWN
    private var onAction: ((Product) -> Unit)? = null

    companion object {
        @JvmStatic
        val TAG: String = PortionDataDialog::class.java.simpleName

        @JvmStatic
        fun newInstance(product: Product? = null) = PortionDataDialog().apply {
            this.product = product
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireActivity(), R.style.BaseDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.portion_data_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Rebuilt by the system, the dialog has lost its product and callback, whose list the
        // activity rebuilds too, so it closes instead of showing a dead form.
        if (savedInstanceState != null && onAction == null) {
            dismiss()
            return
        }

        // Stays null for a new product, so the confirmed Product then carries a null id; otherwise
        // the prefilled product's id is kept.
        var productId: Long? = null
        product?.let {
            productId = it.id
            requireView().findViewById<EditText>(R.id.productName).setText(it.title)
            requireView().findViewById<EditText>(R.id.servingSize).setText(it.servingSize.toString())

            // The stored unit is a numeric code matched against each type's num; any other code
            // highlights nothing and leaves selectedUnit UNKNOWN, so the user has to pick a unit.
            when (it.unit) {
                FoodDiaryUnitType.GRAM.num -> {
                    requireView().findViewById<TextView>(R.id.gramUnit).apply {
                        isSelected = true
                        selectedUnit = FoodDiaryUnitType.GRAM
                    }
                }
                FoodDiaryUnitType.MILLILITER.num -> {
                    requireView().findViewById<TextView>(R.id.milliliterUnit).apply {
                        isSelected = true
                        selectedUnit = FoodDiaryUnitType.MILLILITER
                    }
                }
                FoodDiaryUnitType.PIECE.num -> {
                    requireView().findViewById<TextView>(R.id.countUnit).apply {
                        isSelected = true
                        selectedUnit = FoodDiaryUnitType.PIECE
                    }
                }
                else -> {}
            }
        }

        requireView().findViewById<TextView>(R.id.textViewCancel).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.textViewAction).setOnClickListener {
            // Each failed check marks its field or shows a toast and returns, so the product and
            // callback stay untouched until all three checks pass.
            if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.productName).text)) {
                requireView().findViewById<EditText>(R.id.productName).error =
                    getString(R.string.field_is_not_filled)
                return@setOnClickListener
            }

            if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.servingSize).text)) {
                requireView().findViewById<EditText>(R.id.servingSize).error =
                    getString(R.string.field_is_not_filled)
                return@setOnClickListener
            }

            if (selectedUnit == FoodDiaryUnitType.UNKNOWN) {
                Toast.makeText(requireContext(), getString(R.string.choose_unit_type), Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }

            // Example: a prefilled id of 7, name "Oats", size "40" and the gram view chosen give
            // Product(7, "Oats", 40, GRAM.num); the size text is parsed with toInt, so the field
            // has to hold a whole number.
            product =
                Product(
                    productId,
                    requireView().findViewById<EditText>(R.id.productName).text.toString(),
                    requireView().findViewById<EditText>(R.id.servingSize).text.toString().toInt(),
                    selectedUnit.num
                )
            // If no callback was set, the built product is only stored here, and the dialog still
            // closes.
            product?.let { onAction?.invoke(it) }
            dismiss()
        }

        // Each unit tap selects its own view, clears the other two and records the matching type,
        // so the highlight and selectedUnit stay on the same unit.
        requireView().findViewById<TextView>(R.id.gramUnit).setOnClickListener {
            it.isSelected = true
            requireView().findViewById<TextView>(R.id.milliliterUnit).isSelected = false
            requireView().findViewById<TextView>(R.id.countUnit).isSelected = false
            selectedUnit = FoodDiaryUnitType.GRAM
        }
        requireView().findViewById<TextView>(R.id.milliliterUnit).setOnClickListener {
            it.isSelected = true
            requireView().findViewById<TextView>(R.id.gramUnit).isSelected = false
            requireView().findViewById<TextView>(R.id.countUnit).isSelected = false
            selectedUnit = FoodDiaryUnitType.MILLILITER
        }
        requireView().findViewById<TextView>(R.id.countUnit).setOnClickListener {
            it.isSelected = true
            requireView().findViewById<TextView>(R.id.gramUnit).isSelected = false
            requireView().findViewById<TextView>(R.id.milliliterUnit).isSelected = false
            selectedUnit = FoodDiaryUnitType.PIECE
        }
    }

    /**
     * Returns the dialog itself so the call can follow newInstance in a chain; it has to be called
     * before the dialog is shown, or the callback stays null.
     */
    fun setOnAction(onAction: (Product) -> Unit): PortionDataDialog {
        this.onAction = onAction
        return this
    }
}
