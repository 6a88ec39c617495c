/*
 * Shows a confirmation dialog before a saved payment card is removed. newInstance copies the
 * card's display name, expiry and payment system type into the fragment arguments as strings.
 * onViewCreated reads them back to fill the layout and to pick the brand drawable. The host
 * supplies the removal action through setOnAction, and the delete button runs it just before
 * closing the dialog.
 */
package ru.zalmevia.mobile.patient.payment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.cards.PaymentCard
import ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.cards.PaymentSystemType
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.VectorSupportTextView

class PaymentCardDeleteDialog : DialogFragment() {

    companion object {

        private const val ARG_CARD_NAME = "ARG_CARD_NAME"
        private const val ARG_EXPIRED_DATE = "ARG_EXPIRED_DATE"
        private const val ARG_PAYMENT_SYSTEM_TYPE = "ARG_PAYMENT_SYSTEM_TYPE"

        val TAG: String = PaymentCardDeleteDialog::class.java.simpleName


        fun newInstance(card: PaymentCard): PaymentCardDeleteDialog {
            val args = Bundle().apply {
                putString(ARG_CARD_NAME, card.paymentSystemWithName)
                putString(ARG_EXPIRED_DATE, card.expireDate)
                // The type is stored as text and turned back into a PaymentSystemType by valueOf
                // in onViewCreated, so both sides must use the same textual form.
                putString(ARG_PAYMENT_SYSTEM_TYPE, card.paymentSystemType.toString())
            }
            return PaymentCardDeleteDialog().apply { arguments = args }
        }
    }

    private var onAction: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Gives the dialog the app's BaseDialogTheme style; its content still comes from
        // onCreateView.
        return Dialog(requireActivity(), R.style.BaseDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_payment_method_delete, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing argument yields null, which leaves the text view empty.
        requireView().findViewById<VectorSupportTextView>(R.id.textViewCardName).text =
            arguments?.getString(ARG_CARD_NAME)
        requireView().findViewById<TextView>(R.id.textViewExpireDate).text =
            arguments?.getString(ARG_EXPIRED_DATE)


        // If no type was stored, no drawable is set on the card name.
        arguments?.getString(ARG_PAYMENT_SYSTEM_TYPE)?.let {
            val type = PaymentSystemType.valueOf(it)
            requireView().findViewById<VectorSupportTextView>(R.id.textViewCardName)
                .setCompoundDrawable(0, type.drawableRes)
        }

        requireView().findViewById<TextView>(R.id.textViewCancel).setOnClickListener { dismiss() }
        // The callback runs before dismiss; with no callback set, the button only closes the
        // dialog.
        requireView().findViewById<TextView>(R.id.textViewDelete).setOnClickListener {
            onAction?.invoke()
            dismiss()
        }
    }

    /**
     * Returns the dialog itself, so the list activity can chain it straight into show.
     */
    fun setOnAction(onAction: () -> Unit) = apply { this.onAction = onAction }
}
