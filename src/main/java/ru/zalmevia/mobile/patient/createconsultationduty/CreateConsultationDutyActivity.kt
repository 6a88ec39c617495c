/*
 * Collects and submits a consultation request to an on-duty specialist. The Duty extra, read in
 * onCreate, sets the heading and chooses which controls show. The text body, the communication
 * method, attached files, recorded audio and an optional KTG examination are gathered into
 * consultationData, and createRequest passes it to CreateConsultationDutyViewModel. The view
 * model's state stream is subscribed before viewModel.onCreate is called, and it drives the
 * progress bar, the content area and the final jump to the request list. Upload callbacks
 * inherited from BaseChooseFileActivity switch loading on and off through the view model, and two
 * file managers keep attachments and audio records apart until submission.
 */
package ru.zalmevia.mobile.patient.createconsultationduty

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textview.MaterialTextView
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.PermissionRequestErrorListener
import com.karumi.dexter.listener.single.PermissionListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Arrays

import javax.inject.Inject

import ru.zalmevia.mobile.patient.ActivityRequestList
import ru.zalmevia.mobile.patient.BaseChooseFileActivity
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSControllers.FileController
import ru.zalmevia.mobile.patient.api.RHSJavaApi
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearchInfo
import ru.zalmevia.mobile.patient.api.RHSResponseObject
import ru.zalmevia.mobile.patient.createrequest.CancelCreateRequestDialog
import ru.zalmevia.mobile.patient.createrequest.ConsultationDisclaimerDialog
import ru.zalmevia.mobile.patient.createrequest.attachment.AttachmentsActivity
import ru.zalmevia.mobile.patient.createrequest.audiorecord.AudioRecordModel
import ru.zalmevia.mobile.patient.createrequest.audiorecord.AudioRecordsAdapter
import ru.zalmevia.mobile.patient.createrequest.helpers.ConsultationSettingsDataSource
import ru.zalmevia.mobile.patient.createrequest.helpers.LegacyRequestsHelper
import ru.zalmevia.mobile.patient.createrequest.model.ConsultationData
import ru.zalmevia.mobile.patient.createrequest.model.communicationmethods.CommunicationMethodEnum
import ru.zalmevia.mobile.patient.ktg.ActivityExamination
import ru.zalmevia.mobile.patient.ktg.ChooseKtgDeviceActivity
import ru.zalmevia.mobile.patient.ktg.sonomed.SonomedResearchActivity
import ru.zalmevia.mobile.patient.network.CifromedAPI
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSAudioRecorder
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFile
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFileManager
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils
import ru.zalmevia.mobile.patient.ui.common.AppViewModelFactory
import ru.zalmevia.mobile.patient.ui.common.ConsultationEvent
import ru.zalmevia.mobile.patient.ui.common.ConsultationEventManager

import timber.log.Timber

class CreateConsultationDutyActivity : BaseChooseFileActivity() {
    @Inject
    lateinit var viewModelFactory: AppViewModelFactory
    private lateinit var viewModel: CreateConsultationDutyViewModel
    /**
     * Holds the audio records; its file ids become consultationData.audioRecords in createRequest,
     * kept apart from the attachments held by fileManager.
     */
    val recordsFileManager: PSFileManager =
            PSFileManager(PSApplication.getInstance().applicationContext)
    val audioRecordsAdapter = AudioRecordsAdapter()
    val audioRecorder = PSAudioRecorder()
    /**
     * Filled in step by step by the listeners set up in onCreate, and read as a whole only when
     * the request is submitted.
     */
    private val consultationData = ConsultationData()
    /**
     * The chosen KTG examination, or null when none is attached. It is set from onActivityResult,
     * cleared by the remove button, and read by createRequest and KtgClickListener.
     */
    var examination: MedicalResearchInfo? = null
    /**
     * Holds the view-state subscription; onDestroy clears it so no state is rendered into a
     * destroyed activity.
     */
    private val disposables = CompositeDisposable()

    /**
     * Only deletions matter here: removing a file refreshes the counter, while clicks on audio
     * files are ignored.
     */
    override fun getFileEventListener(): PSFileManager.FileEventListener {
        return object : PSFileManager.FileEventListener {
            override fun OnDeleteFile(manager: PSFileManager, file: PSFile) {
                setCountFiles()
            }

            override fun OnAudioFileClicked(file: PSFile) {

            }

        }
    }

    /**
     * Counts files in the companion fileManager and updates the summary row. For example, 0 files
     * shows the no-files text and hides the row, while 3 files shows the plural string formatted
     * with 3 and shows the row, which opens AttachmentsActivity when tapped.
     */
    override fun setCountFiles() {
        val count: Int = fileManager.getCount(false)
        if (count == 0) {
            findViewById<MaterialTextView>(R.id.filesCount).text =
                    getString(R.string.emk_files_no_files)
            findViewById<LinearLayout>(R.id.files).visibility = View.GONE
        } else {
            findViewById<MaterialTextView>(R.id.filesCount).text = resources.getQuantityString(R.plurals.emk_files_count, count,
                    count)
            findViewById<LinearLayout>(R.id.files).visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection has to run before viewModelFactory is used a few lines below.
        PSApplication.getApplicationComponent().inject(this)
        setContentView(R.layout.activity_create_consultation_on_duty)
        // createIntent sets one extra to true, named by its isFrom argument. Any other key leaves
        // both flags false, and these flags only choose the analytics event sent after creation.
        val isFromWrite = intent.getBooleanExtra(EXTRA_IS_FROM_WRITE, false)
        val isFromMainPage = intent.getBooleanExtra(EXTRA_IS_FROM_MAINPAGE, false)

        viewModel = ViewModelProvider(this, viewModelFactory).get(CreateConsultationDutyViewModel::class.java)
        // Subscribed before viewModel.onCreate is called at the end of onCreate. Work is
        // subscribed on io and rendered on the main thread, and errors are only logged.
        disposables.add(viewModel.viewState
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<CreateConsultationDutyViewState> { state: CreateConsultationDutyViewState -> renderState(state) }, LogErrorConsumer))

        // The extra holds Duty.name as written by createIntent. A missing extra throws, and
        // Duty.valueOf throws for any string that is not a constant name.
        val extraDuty = intent.getStringExtra(EXTRA_DUTY) ?: throw IllegalArgumentException("duty cannot be null")
        duty = Duty.valueOf(extraDuty)
        consultationData.doctorId = duty.id
        // Each specialist shows the communication-type and audio-recording controls and hides the
        // tech-support image; only GYNECOLOGIST also shows the add-KTG button. TECH_SUPPORT
        // reverses all of these, and UNKNOWN is rejected.
        when (duty) {
            Duty.THERAPIST -> {
                findViewById<MaterialTextView>(R.id.textViewDoctor).setText(R.string.create_consultation_on_duty_therapist)
                findViewById<ImageView>(R.id.imageViewTechSupport).visibility = View.GONE
                findViewById<MaterialTextView>(R.id.textViewCommunicationTypeTitle).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.viewCommunicationType).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.startRecordAudio).visibility = View.VISIBLE
                findViewById<View>(R.id.recordAudioDivider).visibility = View.VISIBLE
            }
            Duty.GYNECOLOGIST -> {
                findViewById<MaterialTextView>(R.id.textViewDoctor).setText(R.string.create_consultation_on_duty_gynecologist)
                findViewById<ImageView>(R.id.imageViewTechSupport).visibility = View.GONE
                findViewById<MaterialTextView>(R.id.textViewCommunicationTypeTitle).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.viewCommunicationType).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.startRecordAudio).visibility = View.VISIBLE
                findViewById<View>(R.id.recordAudioDivider).visibility = View.VISIBLE
                findViewById<MaterialTextView>(R.id.addKtg).visibility = View.VISIBLE
            }
            Duty.INFECTIONIST -> {
                findViewById<MaterialTextView>(R.id.textViewDoctor).setText(R.string.create_consultation_on_duty_infectionist)
                findViewById<ImageView>(R.id.imageViewTechSupport).visibility = View.GONE
                findViewById<MaterialTextView>(R.id.textViewCommunicationTypeTitle).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.viewCommunicationType).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.startRecordAudio).visibility = View.VISIBLE
                findViewById<View>(R.id.recordAudioDivider).visibility = View.VISIBLE
            }
            Duty.PEDIATRICIAN -> {
                findViewById<MaterialTextView>(R.id.textViewDoctor).setText(R.string.create_consultation_on_duty_pediatrician)
                findViewById<ImageView>(R.id.imageViewTechSupport).visibility = View.GONE
                findViewById<MaterialTextView>(R.id.textViewCommunicationTypeTitle).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.viewCommunicationType).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.startRecordAudio).visibility = View.VISIBLE
                findViewById<View>(R.id.recordAudioDivider).visibility = View.VISIBLE
            }
            Duty.TECH_SUPPORT -> {
                findViewById<MaterialTextView>(R.id.textViewDoctor).setText(R.string.create_consultation_on_duty_tech_support)
                findViewById<ImageView>(R.id.imageViewTechSupport).visibility = View.VISIBLE
                findViewById<MaterialTextView>(R.id.textViewCommunicationTypeTitle).visibility = View.GONE
                findViewById<LinearLayout>(R.id.viewCommunicationType).visibility = View.GONE
                findViewById<ImageView>(R.id.startRecordAudio).visibility = View.GONE
                findViewById<View>(R.id.recordAudioDivider).visibility = View.GONE
            }
            Duty.UNKNOWN -> throw IllegalArgumentException("unknown specialization")
        }

        // Cancel goes through the same confirmation dialog as the back button.
        findViewById<Button>(R.id.buttonCancel).setOnClickListener { v: View -> onBackPressed() }
        initBody()
        initCommunicationMethods()
        initAudioRecords()
        initKtg()
        // initFileManager replaces the companion fileManager, so setCountFiles, deleteFiles and
        // createRequest all use the fresh instance made here.
        initFileManager()

        // Opens the attachment list for the same tag that is used when a KTG chart image is added.
        findViewById<LinearLayout>(R.id.files).setOnClickListener { v: View ->
            val intent = AttachmentsActivity.createIntent(this, RESEARCHES_FILE_TAG)
            startActivity(intent)
        }

        findViewById<ImageView>(R.id.attach).setOnClickListener { v: View -> showFileDialog() }

        // Submission always passes through the disclaimer check first.
        findViewById<Button>(R.id.next).setOnClickListener { v: View -> showDisclaimerIfNeededAndCreateRequest() }

        // Called last, so the first state (content shown, no progress) arrives after every view is
        // wired.
        viewModel.onCreate(isFromWrite, isFromMainPage)
    }

    /**
     * Add opens the device chooser, whose result is handled in onActivityResult. Remove hides the
     * KTG row, shows Add again and drops the examination so that it is not submitted.
     */
    private fun initKtg() {
        val addKtg = findViewById<MaterialTextView>(R.id.addKtg)
        addKtg.setOnClickListener {
            val intent = Intent(this, ChooseKtgDeviceActivity::class.java)
            startActivityForResult(intent, REQUEST_PICK_KTG)
        }
        val ktgRemove = findViewById<ImageView>(R.id.ktgRemove)
        ktgRemove.setOnClickListener {
            findViewById<LinearLayout>(R.id.ktg).visibility = View.GONE
            findViewById<MaterialTextView>(R.id.addKtg).visibility = View.VISIBLE
            examination = null
        }
        // Tapping the KTG row opens the attached examination through KtgClickListener.
        findViewById<LinearLayout>(R.id.ktg).setOnClickListener(KtgClickListener(this))
    }

    /**
     * Each field is applied only when it is non-null, so a state that sets only navigation leaves
     * the progress bar and the content as they were.
     */
    private fun renderState(state: CreateConsultationDutyViewState) {
        state.loading?.let {
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility = if (it) View.VISIBLE else View.GONE
        }
        state.content?.let {
            val viewContent = findViewById<LinearLayout>(R.id.viewContent)
            viewContent.visibility = if (it) View.VISIBLE else View.GONE
        }
        // On success, records either a tech-support or a duty event and starts ActivityRequestList
        // in a new, cleared task, so this screen is no longer in the back stack.
        if (state.navigationToConsultationListScreen != null) {
            val event =
                    if (duty == Duty.TECH_SUPPORT) ConsultationEvent.TECH_SUPPORT else ConsultationEvent.DUTY
            ConsultationEventManager.setEvent(event)
            val intent = Intent(this@CreateConsultationDutyActivity, ActivityRequestList::class.java)
            intent.putExtra("EXTRA_REDIRECTION_AFTER_REQUEST_CREATION", true)
            intent.putExtra("EXTRA_REDIRECTION_AFTER_REQUEST_CREATION_IS_DOCTOR_ON_DUTY", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            this@CreateConsultationDutyActivity.startActivity(intent)
        }
    }

    /**
     * Makes this screen's manager active again and refreshes the count, which may have changed
     * while another activity, such as the attachment list, was in front.
     */
    override fun onResume() {
        super.onResume()
        setActiveFileManager(fileManager)
        setCountFiles()
    }

    override fun onDestroy() {
        disposables.clear()
        // A visible record bar is taken as the sign that recording was not stopped, because the
        // stop handler sets the bar INVISIBLE.
        if (findViewById<LinearLayout>(R.id.recordBar).visibility == View.VISIBLE) {
            audioRecorder.stop()
        }
        super.onDestroy()
    }

    /**
     * Every edit copies the whole text into consultationData.body and re-evaluates whether Next is
     * enabled.
     */
    private fun initBody() {
        val editBody = findViewById<EditText>(R.id.body)
        editBody.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                consultationData.body = s.toString()
                updateCreateConsultationView()
            }
        })
    }

    /**
     * Assigns a new instance to the companion-level fileManager, so the one created when the class
     * was loaded is replaced each time this screen is created.
     */
    private fun initFileManager() {
        fileManager = PSFileManager(PSApplication.getInstance().applicationContext)
        setActiveFileManager(fileManager)
        fileManager.showLastDivider(false)
        fileManager.setFastDeleteMode(true)
    }

    /**
     * Chat is selected at start, and its selection is not changed here. Video and audio are
     * toggles that exclude each other. Tapping video selects it and sets VIDEO_CALL, and tapping
     * it again sets CHAT. Selecting one of them deselects the other. Permission checks start on
     * every tap and run asynchronously, so the toggle happens before their result is known.
     */
    private fun initCommunicationMethods() {
        val chatMethod = findViewById<MaterialTextView>(R.id.chatMethod)
        chatMethod.setSelected(true)
        val videoMethod = findViewById<MaterialTextView>(R.id.videoMethod)
        videoMethod.setOnClickListener(View.OnClickListener { v ->
            checkAudioVideoPermissions(true)
            v.setSelected(!v.isSelected())
            consultationData.communicationMethod = if (v.isSelected) CommunicationMethodEnum.VIDEO_CALL.value() else CommunicationMethodEnum.CHAT.value()
            if (findViewById<MaterialTextView>(R.id.audioMethod).isSelected) {
                findViewById<MaterialTextView>(R.id.audioMethod).setSelected(false)
            }
        })
        val audioMethod = findViewById<MaterialTextView>(R.id.audioMethod)
        audioMethod.setOnClickListener(View.OnClickListener { v ->
            checkAudioVideoPermissions()
            v.setSelected(!v.isSelected())
            consultationData.communicationMethod = if (v.isSelected) CommunicationMethodEnum.AUDIO_CALL.value() else CommunicationMethodEnum.CHAT.value()
            if (findViewById<MaterialTextView>(R.id.videoMethod).isSelected) {
                findViewById<MaterialTextView>(R.id.videoMethod).setSelected(false)
            }
        })
    }

    /**
     * Wires the recorded-audio list, the record start and stop buttons and the recorder listener.
     * It then initializes recordsFileManager with the API instance and the FileController client.
     */
    private fun initAudioRecords() {
        audioRecordsAdapter.setOnDelete(DeleteAudioRecordAction(this))
        findViewById<RecyclerView>(R.id.audioRecordsRv).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.audioRecordsRv).adapter = audioRecordsAdapter
        findViewById<ImageView>(R.id.startRecordAudio).setOnClickListener(AudioRecordClickListener(this))
        val addAudioRecordToFiles = AddAudioRecordAction(this)
        findViewById<RelativeLayout>(R.id.stopRecordAudio).setOnClickListener {
            // остановим запись...
            val file: Pair<File, String>? = audioRecorder.stop()
            // stop returns a file and a second string. The file is listed even when the string is
            // null, but it is passed to AddAudioRecordAction only when both are present.
            if (file?.first != null) {
                audioRecordsAdapter.addRecord(AudioRecordModel(file.first!!))
                if (file.second != null) {
                    addAudioRecordToFiles(file.first!!, file.second!!)
                }
            }

            // возвращаем потраченные кнопки
            findViewById<ImageView>(R.id.startRecordAudio).visibility = View.VISIBLE
            findViewById<View>(R.id.recordAudioDivider).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.attach).visibility = View.VISIBLE
            findViewById<View>(R.id.attachDivider).visibility = View.VISIBLE
            // INVISIBLE keeps the bar's space in the layout; onDestroy checks this visibility to
            // decide whether to stop the recorder.
            findViewById<LinearLayout>(R.id.recordBar).visibility = View.INVISIBLE
        }
        val onRecordFinished = RecordDurationTextUpdater(this)
        val onRecordFailed = RecordCircleAnimator(this)
        audioRecorder.setRecordListener(AudioRecordListener(this, onRecordFailed, onRecordFinished))
        recordsFileManager.initialize(CifromedAPI.getInstance(this) as RHSJavaApi?, FileController.getClient())
    }

    companion object {
        val TAG = CreateConsultationDutyActivity::class.java.simpleName
        private const val DIALOG_UPDATE_INTERVAL = 100
        private const val RESEARCHES_FILE_TAG = 2
        private const val EXTRA_DUTY = "duty"
        private const val EXTRA_IS_FROM_MAINPAGE = "EXTRA_IS_FROM_MAINPAGE"
        private const val EXTRA_IS_FROM_WRITE = "EXTRA_IS_FROM_WRITE"
        const val EXTRA_IS_FROM_TECH_SUPPORT = "EXTRA_IS_FROM_TECH_SUPPORT"
        private const val INITIAL_CIRCLE_SCALE = 0.75f
        /**
         * Companion-level, so it is shared by every instance of this activity. initFileManager
         * replaces it in each onCreate, and deleteFiles, setCountFiles and createRequest use
         * whichever instance was set last.
         */
        var fileManager: PSFileManager = PSFileManager(PSApplication.getInstance().applicationContext)
        const val EXTRAS_IS_EXAMINATION = "EXTRAS_IS_EXAMINATION"
        const val EXTRAS_EXAMINATION = "EXTRAS_EXAMINATION"
        const val REQUEST_PICK_KTG = 3

        /**
         * The duty travels as its enum name and is read back with Duty.valueOf. isFrom is used as
         * an extra key set to true, and onCreate reads only EXTRA_IS_FROM_WRITE and
         * EXTRA_IS_FROM_MAINPAGE.
         */
        @JvmStatic
        fun createIntent(context: Context, duty: Duty, isFrom: String): Intent {
            return Intent(context, CreateConsultationDutyActivity::class.java)
                    .putExtra(EXTRA_DUTY, duty.name)
                    .putExtra(isFrom, true)
        }
    }

    /**
     * Set in onCreate from the intent. renderState reads it to choose the event type, so it must
     * not be read before onCreate has run.
     */
    private lateinit var duty: Duty

    /**
     * Removes both audio records and attachments; it is called only after the user confirms
     * leaving.
     */
    private fun deleteFiles() {
        recordsFileManager.removeAllFiles()
        fileManager.removeAllFiles()
    }

    /**
     * Back does nothing until the cancel dialog's action runs. Then files are removed and the
     * activity leaves through the normal back handling.
     */
    override fun onBackPressed() {
        CancelCreateRequestDialog.newInstance()
                .setOnAction {
                    deleteFiles()
                    super.onBackPressed()
                }
                .show(supportFragmentManager, CancelCreateRequestDialog.TAG)
    }

    /**
     * The start of an upload hides the content and shows progress through the view model.
     */
    override fun onFileManagesAddFileStart() {
        super.onFileManagesAddFileStart()
        viewModel.onFileUploadStart()
    }

    /**
     * super is not called here. The file is registered through LegacyRequestsHelper, and loading
     * ends only in its callback, so the screen stays in loading until that helper reports back.
     */
    override fun onFileManagesAddFileDone(response: RHSResponseObject?, file: PSFile) {
        LegacyRequestsHelper.addFiles(this, file, object : LegacyRequestsHelper.OnFilesAddListener {
            override fun onFilesAdded() {
                setCountFiles()
                viewModel.onFileUploadComplete()
            }
        })
    }

    /**
     * Ends loading on failure as well, so the content becomes usable again.
     */
    override fun onFileManagesAddFileError(errorMessage: String?) {
        super.onFileManagesAddFileError(errorMessage)
        viewModel.onFileUploadComplete()
    }

    /**
     * Shows the KTG row with name, duration and size in place of the Add button. With no
     * examination, nothing changes.
     */
    private fun updateExaminationView() {
        val examination = examination
        if (examination != null) {
            val layoutKtg = findViewById<LinearLayout>(R.id.ktg)
            layoutKtg.visibility = View.VISIBLE
            val addKtg = findViewById<MaterialTextView>(R.id.addKtg)
            addKtg.visibility = View.GONE

            val ktgName = findViewById<MaterialTextView>(R.id.ktgName)
            ktgName.text = examination.Name

            // Duration is treated as seconds, and whole hours are dropped. For 3725: 3725 % 3600 =
            // 125, 125 / 60 = 2 minutes and 3725 % 60 = 5 seconds, giving 02:05.
            val durationMm: Int = (examination.Duration % 3600) / 60
            val durationSs: Int = examination.Duration % 60
            var duration: String? = String.format("%02d:%02d",
                    durationMm, durationSs)
            val info = findViewById<MaterialTextView>(R.id.ktgInfo)
            info.text = getString(R.string.ktg_info_text,
                    duration,
                    PSFileUtils.getFormattedFileSize(examination.Size))
        }
    }

    /**
     * The disclaimer appears only when the app setting allows it and the data source still marks
     * this as the first consultation. Confirming clears that mark before submitting, so it is
     * shown once, and submission then happens only from the dialog's action.
     */
    private fun showDisclaimerIfNeededAndCreateRequest() {
        val applicationContext = applicationContext
        val source = ConsultationSettingsDataSource(applicationContext)
        var showDisclaimer = PSApplication.getInstance().isShowDisclaimerFirstConsultation && source.isFirstConsultation
        if (showDisclaimer) {
            ConsultationDisclaimerDialog.newInstance()
                    .setOnAction {
                        source.setIsFirstConsultation(false)
                        createRequest()
                    }
                    .show(supportFragmentManager, ConsultationDisclaimerDialog.TAG)
            return
        }
        createRequest()
    }

    /**
     * File ids are read from both managers at submit time, so files added or removed before this
     * point are all reflected. With no examination, consultationData.examinations is cleared.
     */
    private fun createRequest() {
        consultationData.audioRecords = recordsFileManager.fileIds
        consultationData.files = fileManager.fileIds
        // For example, an examination with Id 42 gives the list ["42"].
        consultationData.examinations = examination?.let { listOf(it.Id.toString()) } ?: listOf()
        viewModel.onCreateConsultationClick(consultationData)
    }

    /**
     * Next is enabled only for a non-empty body with a doctor id. doctorId is set from duty in
     * onCreate, so in practice the body decides.
     */
    private fun updateCreateConsultationView() {
        findViewById<Button>(R.id.next)
                .setEnabled(!TextUtils.isEmpty(consultationData.body) && consultationData.doctorId != null)
    }

    /**
     * Video also asks for the camera, and every call asks for audio recording, audio settings and
     * phone state. Results go to AudioVideoPermissionsListener with a ProtectAppPromptAction
     * callback, and request errors go to AudioVideoPermissionErrorLogger.
     */
    private fun checkAudioVideoPermissions(isCamera: Boolean = false) {
        val callback = ProtectAppPromptAction(this)
        val deniedPermissions = mutableListOf<String>()
        if (isCamera) {
            deniedPermissions.add(Manifest.permission.CAMERA)
        }
        deniedPermissions.add(Manifest.permission.RECORD_AUDIO)
        deniedPermissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS)
        deniedPermissions.add(Manifest.permission.READ_PHONE_STATE)
        Dexter.withActivity(this)
                .withPermissions(deniedPermissions)
                .withListener(AudioVideoPermissionsListener(this, callback))
                .withErrorListener(AudioVideoPermissionErrorLogger)
                .check()
    }

    /**
     * Only the KTG pick result is handled, and only with RESULT_OK and non-null data. Three forms
     * can arrive. The first is a chart image path from the Sonomed flow, which is added as an
     * attachment and opened with the system. The second is an examination id, which is loaded
     * asynchronously before the row is shown. The third is an array of examinations, whose first
     * element is taken.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_PICK_KTG -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val isSonomed = data.getBooleanExtra("EXTRA_IS_SONOMED_KTG", false)
                    if (isSonomed) {
                        val dataPath = data.getStringExtra(SonomedResearchActivity.FILE_CHART_IMAGE_PATH_EXTRA)
                        if (dataPath != null) {
                            val fileChartImage = File(dataPath)
                            addFile(fileChartImage, RESEARCHES_FILE_TAG)
                            PSFileUtils.openFileInSystem(this, fileChartImage, getString(R.string.error_no_file))
                        }
                    } else {
                        val isExamination = data.getBooleanExtra(EXTRAS_IS_EXAMINATION, false)
                        if (isExamination) {
                            // -1 is the fallback used when the extra is missing.
                            val examinationId = data.getLongExtra(EXTRAS_EXAMINATION, -1)
                            LegacyRequestsHelper.getExaminationById(this, examinationId, object : LegacyRequestsHelper.OnExaminationLoadListener {
                                override fun onExaminationLoaded(examination: MedicalResearchInfo?) {
                                    this@CreateConsultationDutyActivity.examination = examination
                                    updateExaminationView()
                                }
                            })
                        } else {
                            data.extras?.getParcelableArray(
                                    "EXTRA_REQUEST_LIST")?.let {
                                // Arrays.copyOf turns the Parcelable array into a
                                // MedicalResearchInfo array so that element 0 can be read with its
                                // own type.
                                examination = Arrays.copyOf(it, it.size, Array<MedicalResearchInfo>::class.java)[0]
                                updateExaminationView()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards recorder callbacks to runnables on the UI thread, passing along the animator and
     * the duration-text updater given in initAudioRecords.
     */
    internal class AudioRecordListener(private val activity: CreateConsultationDutyActivity,
                              private val animateCircleRecord: RecordCircleAnimator,
                              private val updateRecordDurationText: RecordDurationTextUpdater) : PSAudioRecorder.RecordListener {

        override fun volumeUpdated(value: Float) {
            // Hops to the UI thread so the runnable can update views whatever thread the recorder
            // reports from.
            activity.runOnUiThread(VolumeUpdatedRunnable(animateCircleRecord, value))
        }

        override fun durationUpdated(duration: Int) {
            activity.runOnUiThread(DurationUpdatedRunnable(activity, updateRecordDurationText, duration))
        }
    }


    /**
     * Opens the attached examination once write access to external storage is granted; with no
     * examination, taps are ignored. Denial does nothing, and when a rationale is due the request
     * just continues without showing one.
     */
    class KtgClickListener(private val activity: CreateConsultationDutyActivity) : View.OnClickListener {

        /**
         * Keeps the examination captured at tap time, so that one opens even if examination
         * changes before the permission result arrives.
         */
        class KtgPermissionListener(private val info: MedicalResearchInfo,
                                    private val clickListener: KtgClickListener) : PermissionListener {


            override fun onPermissionDenied(response: PermissionDeniedResponse) {
            }

            override fun onPermissionGranted(response: PermissionGrantedResponse) {
                ActivityExamination.showActivity(clickListener.activity, info, false)
            }

            override fun onPermissionRationaleShouldBeShown(request: PermissionRequest, token: PermissionToken?) {
                token?.continuePermissionRequest()
            }
        }

        /**
         * Delegates to its nested logger, which writes the Dexter error at debug level through
         * Timber.
         */
        object KtgPermissionErrorListener : PermissionRequestErrorListener {
            override fun onError(e: DexterError) {
                KtgPermissionErrorLogger.onError(e)
            }

            object KtgPermissionErrorLogger : PermissionRequestErrorListener {

                override fun onError(error: DexterError) {
                    Timber.d("dexter error = $error")
                }
            }
        }

        override fun onClick(v: View) {
            activity.examination?.let {
                Dexter.withActivity(activity).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(KtgPermissionListener(it, this))
                            .withErrorListener(KtgPermissionErrorListener).check()
            }
        }

    }

    /**
     * Error handler for the view-state stream; it logs the throwable and its message under TAG.
     */
    object LogErrorConsumer : Consumer<Throwable> {

        override fun accept(e: Throwable) {
            Log.e(TAG, e.message, e)
        }
    }
}
