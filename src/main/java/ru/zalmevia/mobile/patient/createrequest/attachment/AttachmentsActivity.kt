/*
 * Shows a shared PSFileManager view on its own screen and lets the user add files to it. The
 * launching intent's mode extra, set by createIntent, picks which of two screens' static file
 * managers to borrow. The view is detached from its current parent and inserted at the top of
 * filesContainer. When an add finishes, the file goes through LegacyRequestsHelper.addFiles and
 * the count is refreshed. Launching without a known mode makes onCreate throw.
 */
package ru.zalmevia.mobile.patient.createrequest.attachment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import ru.zalmevia.mobile.patient.BaseChooseFileActivity
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSResponseObject
import ru.zalmevia.mobile.patient.createconsultationduty.CreateConsultationDutyActivity
import ru.zalmevia.mobile.patient.createrequest.CreateRequestActivity
import ru.zalmevia.mobile.patient.createrequest.helpers.LegacyRequestsHelper
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFile
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFileManager

class AttachmentsActivity : BaseChooseFileActivity() {

    companion object {
        private const val EXTRA_MODE = "EXTRA_MODE"
        const val MODE_FROM_CREATE_CONSULTATION = 1
        const val MODE_FROM_CREATE_CONSULTATION_ON_DUTY = 2

        fun createIntent(context: Context, mode: Int) = Intent(context, AttachmentsActivity::class.java)
            .putExtra(EXTRA_MODE, mode)
    }

    private lateinit var fileManager: PSFileManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attachments)

        // A missing extra yields -1 and a null intent yields null, and both fall to the else
        // branch and throw.
        val mode = intent?.getIntExtra(EXTRA_MODE, -1)
        fileManager = when (mode) {
            MODE_FROM_CREATE_CONSULTATION -> CreateRequestActivity.fileManager
            MODE_FROM_CREATE_CONSULTATION_ON_DUTY -> CreateConsultationDutyActivity.fileManager
            else -> throw IllegalArgumentException("unknown mode=$mode")
        }
        setActiveFileManager(fileManager)
        // A View can have only one parent, so it must be removed from the layout of the screen it
        // came from before addView; the cast assumes that parent is a LinearLayout.
        fileManager.parent?.let {
            (it as LinearLayout).removeAllViews()
        }
        // Index 0 puts the file list above any views already in the container.
        findViewById<LinearLayout>(R.id.filesContainer).addView(fileManager as View, 0)

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }

        findViewById<AppCompatButton>(R.id.addAttachment).setOnClickListener {
            showFileDialog()
        }
    }

    /**
     * Hands the finished file, with this activity, to LegacyRequestsHelper.addFiles, and updates
     * the shown count in its completion callback.
     */
    override fun onFileManagesAddFileDone(response: RHSResponseObject, model: PSFile) {
        LegacyRequestsHelper.addFiles(this, model) {
            setCountFiles()
        }
    }

    /**
     * Delete and audio-click events from the manager are ignored on this screen.
     */
    override fun getFileEventListener() = object: PSFileManager.FileEventListener {
        override fun OnDeleteFile(manager: PSFileManager, file: PSFile) {}
        override fun OnAudioFileClicked(file: PSFile) {}
    }
}
