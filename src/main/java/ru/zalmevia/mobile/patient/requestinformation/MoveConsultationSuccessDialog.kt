/*
 * Informational dialog shown after a consultation has been moved, built like the move
 * confirmation. newInstance puts the epoch-millisecond time into the arguments bundle, and
 * onViewCreated formats it into the message. It has no callback; its single Action button only
 * dismisses.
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

class MoveConsultationSuccessDialog : DialogFragment() {

    companion object {
        val TAG = MoveConsultationSuccessDialog::class.java.simpleName

        private const val ARG_DATE = "ARG_DATE"

        fun newInstance(date: Long) = MoveConsultationSuccessDialog().apply {
            arguments = Bundle().apply {
                putLong(ARG_DATE, date)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireActivity(), R.style.BaseDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_move_consultation_success, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getLong returns 0 for a missing key, so date is null only without an arguments bundle,
        // in which case the layout text is kept.
        val date = arguments?.getLong(ARG_DATE)
        if (date != null) {
            val dateString = PSDateUtils.dateToDateString(Date(date), "dd MMMM")
            val timeString = PSDateUtils.dateToDateString(Date(date), "HH:mm")
            // The string resource takes the day-month text as its first argument and the time as
            // its second.
            val message = resources.getString(R.string.dialog_move_consultation_success_message, dateString, timeString)
            requireView().findViewById<VectorSupportTextView>(R.id.textViewMessage).text = message
        }
        requireView().findViewById<TextView>(R.id.textViewAction).setOnClickListener { dismiss() }
    }
}
