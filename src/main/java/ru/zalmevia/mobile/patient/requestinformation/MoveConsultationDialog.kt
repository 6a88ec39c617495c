/*
 * Confirmation dialog for moving a consultation to a new time. newInstance stores the
 * epoch-millisecond time in the arguments bundle, and onViewCreated reads it back. It formats the
 * day-month and hours-minutes and inserts both into the message string. The Action button runs the
 * callback set by setOnAction, then dismisses; Cancel only dismisses.
 */
package ru.zalmevia.mobile.patient.requestinformation

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import java.util.Date
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.VectorSupportTextView
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils

class MoveConsultationDialog : DialogFragment() {

    companion object {
        val TAG = MoveConsultationDialog::class.java.simpleName

        private const val ARG_DATE = "ARG_DATE"

        fun newInstance(date: Long) = MoveConsultationDialog().apply {
            arguments = Bundle().apply {
                putLong(ARG_DATE, date)
            }
        }
    }

    private var onAction: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireActivity(), R.style.BaseDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_move_consultation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Null only when no arguments bundle was set, and then the layout's own message text
        // stays. A bundle without ARG_DATE yields 0, which is formatted as the epoch start.
        val date = arguments?.getLong(ARG_DATE)
        if (date != null) {
            // The same instant is formatted twice: dd MMMM gives the two-digit day and the month
            // name, and HH:mm gives 24-hour time such as 09:30.
            val dateString = PSDateUtils.dateToDateString(Date(date), "dd MMMM")
            val timeString = PSDateUtils.dateToDateString(Date(date), "HH:mm")
            val message = resources.getString(R.string.dialog_move_consultation_message, dateString, timeString)
            requireView().findViewById<VectorSupportTextView>(R.id.textViewMessage).text = message
        }
        requireView().findViewById<TextView>(R.id.textViewCancel).setOnClickListener { dismiss() }
        requireView().findViewById<TextView>(R.id.textViewAction).setOnClickListener {
            onAction?.invoke()
            dismiss()
        }
    }

    fun setOnAction(onAction: () -> Unit) = apply {
        this.onAction = onAction
    }
}
