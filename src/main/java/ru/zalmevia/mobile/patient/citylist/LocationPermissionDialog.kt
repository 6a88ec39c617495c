/*
 * Explains why coarse location is needed and asks the system for that permission. Tapping Allow
 * calls requestPermissions on the fragment, so the system's answer comes back to this fragment's
 * onRequestPermissionsResult. The callback set through setOnPermissionGranted runs only if the
 * permission is held afterwards. The dialog dismisses itself whether or not the permission was
 * granted. The companion offers shouldShow, which callers can check before showing the dialog.
 */
package ru.zalmevia.mobile.patient.citylist

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import ru.zalmevia.mobile.patient.R

class LocationPermissionDialog : DialogFragment() {

    /**
     * Kept only in this field and not in the saved state.
     */
    private var onPermissionGranted: (() -> Unit)? = null

    private lateinit var textViewCancel: TextView
    private lateinit var textViewAllow: TextView

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireActivity(), R.style.BaseDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_geolocation_permission, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViews(view)
        // The views must be bound before initViews attaches listeners to them, because both are
        // lateinit.
        initViews()
    }

    private fun bindViews(view: View) {
        textViewCancel = view.findViewById(R.id.textViewCancel)
        textViewAllow = view.findViewById(R.id.textViewAllow)
    }

    private fun initViews() {
        textViewCancel.setOnClickListener {
            dismiss()
        }

        textViewAllow.setOnClickListener {
            requestPermission()
        }
    }

    private fun requestPermission() {
        // This is the fragment's requestPermissions and not the activity's, so the result is sent
        // to this fragment.
        requestPermissions(
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
            PERMISSION_REQUEST_CODE
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The request code matches only results for this dialog's own request.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // The permission is checked again instead of reading grantResults, so a denied or
            // cancelled request simply skips the callback.
            if (arePermissionGranted(requireActivity())) {
                onPermissionGranted?.invoke()
            }
            dismiss()
        }
    }

    /**
     * Returns this, so it can be chained after newInstance before the dialog is shown.
     */
    fun setOnPermissionGranted(onPermissionGranted: () -> Unit): LocationPermissionDialog {
        this.onPermissionGranted = onPermissionGranted

        return this
    }

    companion object {

        private const val PERMISSION_REQUEST_CODE = 111

        val TAG = LocationPermissionDialog::class.java.simpleName

        fun newInstance(): LocationPermissionDialog = LocationPermissionDialog()

        /**
         * Returns true only while coarse location is not granted, so callers can skip the dialog
         * when it is.
         */
        fun shouldShow(context: Context): Boolean = !arePermissionGranted(context)

        private fun arePermissionGranted(context: Context): Boolean {
            return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }
}
