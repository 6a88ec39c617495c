/*
 * Builds a patient's consultation request on one screen and then hands it to the payment screen.
 * Click listeners, the text watcher and the doctor, KTG and file results all write into the shared
 * consultationData. createRequest copies the file ids from two file managers, plus the chosen
 * examination id, into it before starting payment. The view model's state stream is rendered by
 * renderState, and it is told when file uploads start and finish and when a KTG consultation
 * should be created. The companion fileManager is static, so every instance and any other class
 * shares the one that initFileManager last created.
 */
package ru.zalmevia.mobile.patient.createrequest

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.karumi.dexter.Dexter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Arrays
import kotlinx.android.synthetic.main.activity_create_request.*
import ru.zalmevia.mobile.patient.ActivityRequestList
import ru.zalmevia.mobile.patient.BaseChooseFileActivity
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSControllers.FileController
import ru.zalmevia.mobile.patient.api.RHSJavaApi
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearchInfo
import ru.zalmevia.mobile.patient.api.RHSResponseObject
import ru.zalmevia.mobile.patient.consultationpayment.AppliedPromoCodeManager
import ru.zalmevia.mobile.patient.consultationpayment.ConsultationPaymentActivity
import ru.zalmevia.mobile.patient.createrequest.attachment.AttachmentsActivity
import ru.zalmevia.mobile.patient.createrequest.audiorecord.AudioRecordModel
import ru.zalmevia.mobile.patient.createrequest.audiorecord.AudioRecordsAdapter
import ru.zalmevia.mobile.patient.createrequest.helpers.ConsultationSettingsDataSource
import ru.zalmevia.mobile.patient.createrequest.helpers.LegacyRequestsHelper
import ru.zalmevia.mobile.patient.createrequest.model.ConsultationData
import ru.zalmevia.mobile.patient.createrequest.model.DoctorData
import ru.zalmevia.mobile.patient.createrequest.model.communicationmethods.CommunicationMethodEnum
import ru.zalmevia.mobile.patient.ktg.ChooseKtgDeviceActivity
import ru.zalmevia.mobile.patient.ktg.sonomed.SonomedResearchActivity
import ru.zalmevia.mobile.patient.network.CifromedAPI
import ru.zalmevia.mobile.patient.requestinformation.ScheduleDaysAdapter
import ru.zalmevia.mobile.patient.requestinformation.ScheduleTimesAdapter
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSAudioRecorder
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFile
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFileManager
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.VectorSupportHelper
import ru.zalmevia.mobile.patient.specializations.SpecializationsActivity
import ru.zalmevia.mobile.patient.ui.common.AppViewModelFactory
import ru.zalmevia.mobile.patient.ui.common.ConsultationEvent
import ru.zalmevia.mobile.patient.ui.common.ConsultationEventManager
import javax.inject.Inject

class CreateRequestActivity : BaseChooseFileActivity() {

    /**
     * Created in onCreate from the injected factory, so the injection call must run before
     * ViewModelProvider reads viewModelFactory.
     */
    private lateinit var viewModel: CreateConsultationViewModel

    @Inject
    lateinit var viewModelFactory: AppViewModelFactory

    /**
     * The single examination attached to the request, or null. It is filled from the examination
     * loader or from a KTG pick result and cleared by the KTG remove button; createRequest and
     * createKtgConsultation turn it into a one-element id list.
     */
    var examination: MedicalResearchInfo? = null
    lateinit var scheduleDaysAdapter: ScheduleDaysAdapter
    lateinit var scheduleTimesAdapter: ScheduleTimesAdapter
    val audioRecordsAdapter = AudioRecordsAdapter()
    /**
     * These three flags are read from the launching intent in onCreate and are only passed on,
     * unchanged, to the payment intent.
     */
    private var isFromWrite = false
    private var isFromDoctorList = false
    private var isFromMainPage = false
    /**
     * recordBar is made INVISIBLE by the stop button, and onDestroy treats a visible recordBar as
     * a recording still in progress that must be stopped.
     */
    val audioRecorder = PSAudioRecorder()
    /**
     * Holds the uploaded voice recordings, separately from the attachment fileManager; its ids
     * become consultationData.audioRecords.
     */
    val recordsFileManager = PSFileManager(PSApplication.getInstance().applicationContext)
    /**
     * The request being composed; it is mutated in place by listeners and result handlers and sent
     * whole to the payment screen or the view model.
     */
    val consultationData = ConsultationData()
    /**
     * Cleared in onDestroy so the view-state subscription stops calling renderState once the views
     * are gone.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PSApplication.getApplicationComponent().inject(this)
        setContentView(R.layout.activity_create_request)
        AppliedPromoCodeManager.reset()
        viewModel = ViewModelProvider(this, viewModelFactory).get(CreateConsultationViewModel::class.java)
        // The work is subscribed on the io scheduler but observed on the main thread, because
        // renderState touches views; errors go to CreateRequestErrorConsumer instead of crashing.
        disposables.add(viewModel.getViewState()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    renderState(it)
                }, CreateRequestErrorConsumer)
        )
        isFromWrite = intent.getBooleanExtra(EXTRA_IS_FROM_WRITE, false)
        isFromDoctorList = intent.getBooleanExtra(EXTRA_IS_FROM_DOCTOR_LIST, false)
        isFromMainPage = intent.getBooleanExtra(EXTRA_IS_FROM_MAINPAGE, false)
        // Cancel goes through onBackPressed so it gets the same confirmation dialog and file
        // cleanup as the system back button.
        buttonCancel.setOnClickListener { onBackPressed() }
        initBody()
        initCommunicationMethods()
        initAudioRecords()
        initDateTimeBlock()
        initKtg()
        viewChooseDoctor.setOnClickListener { goToDoctorSelectionScreen() }
        initFileManager()
        // The files row opens the attachment list; setCountFiles keeps it hidden while the manager
        // reports zero files.
        files.setOnClickListener {
            val intent = AttachmentsActivity.createIntent(this, 1)
            startActivity(intent)
        }
        attach.setOnClickListener { showFileDialog() }
        next.setOnClickListener { showDisclaimerIfNeededAndCreateRequest() }
        // Runs after the init calls so that initDoctorData can override the default chat
        // selection, the button text and the date block that those calls set up.
        handleOpenedFrom()
        // Called after the state subscription exists, so any state the view model emits here
        // reaches renderState.
        viewModel.onCreate()
    }

    /**
     * A null loading or content field means no change to that view; for example, loading=true with
     * content=null shows the progress bar and leaves the content as it is.
     */
    private fun renderState(state: CreateConsultationViewState) {
        state.loading?.let { progressBar.visibility = if (it) VISIBLE else GONE }
        state.content?.let { viewContent.visibility = if (it) VISIBLE else GONE }
        // Navigation restarts the request list with NEW_TASK and CLEAR_TASK, which removes this
        // screen and everything beneath it from the back stack.
        if (state.navigationToConsultationListScreen != null) {
            ConsultationEventManager.setEvent(ConsultationEvent.DOCTOR)
            val intent = Intent(this, ActivityRequestList::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.putExtra("EXTRA_REQUEST_DATE", 0L)
            intent.putExtra("EXTRA_REDIRECTION_AFTER_REQUEST_CREATION", true)
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // The shared manager is made active again and recounted on every return, so the label
        // matches its contents after another screen has been in front.
        setActiveFileManager(fileManager)
        setCountFiles()
    }

    override fun onDestroy() {
        disposables.clear()
        if (recordBar.visibility == VISIBLE) {
            audioRecorder.stop()
        }
        super.onDestroy()
    }

    /**
     * When the running instance receives a new intent with doctor data, that doctor replaces the
     * current one; an intent without it leaves the state untouched.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.getParcelableExtra<DoctorData>(EXTRA_DOCTOR_DATA)?.let {
            initDoctorData(it)
        }
    }

    /**
     * The doctor-list flag is checked first and wins over the examination flag; a missing
     * examination id arrives as -1 and is passed to the loader as is.
     */
    private fun handleOpenedFrom() {
        if (intent.getBooleanExtra(EXTRA_DOCTOR_LIST, false)) {
            intent.getParcelableExtra<DoctorData>(EXTRA_DOCTOR_DATA)?.let {
                initDoctorData(it)
            }
        } else if (intent.getBooleanExtra(EXTRAS_IS_EXAMINATION, false)) {
            val id = intent.getLongExtra(EXTRAS_EXAMINATION, -1L)
            LegacyRequestsHelper.getExaminationById(this, id, object : LegacyRequestsHelper.OnExaminationLoadListener {
                override fun onExaminationLoaded(info: MedicalResearchInfo) {
                    examination = info
                    updateExaminationView()
                }
            })
        }
    }

    private fun initBody() {
        body.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Every edit stores the whole text and re-evaluates whether the next button may be
            // enabled.
            override fun afterTextChanged(s: Editable) {
                consultationData.body = s.toString()
                updateNextBtnStatus()
            }

        })
    }

    private fun initFileManager() {
        // The companion field is replaced with a new manager on each creation, so a new request
        // does not reuse the files list of an earlier instance.
        fileManager = PSFileManager(PSApplication.getInstance().applicationContext)
        setActiveFileManager(fileManager)
        // отключаем разделитель в конце списка добавленных файлов
        fileManager.showLastDivider(false)
        // включаем режим удобного удаления файла
        fileManager.setFastDeleteMode(true)
    }

    private fun initDateTimeBlock() {
        dateTimeTitleBlock.setOnClickListener {
            // The arrow's selected state is the only record of whether the block is expanded; each
            // tap flips it and shows or hides the block to match.
            arrowDropDownDateTime.isSelected = !arrowDropDownDateTime.isSelected
            dateTimeSelectionBlock.visibility = if (arrowDropDownDateTime.isSelected) VISIBLE else GONE
        }
    }

    private fun initKtg() {

        addKtg.setOnClickListener {
            val intent = Intent(this, ChooseKtgDeviceActivity::class.java)
            startActivityForResult(intent, REQUEST_PICK_KTG)
        }

        // Removing the KTG card clears the examination but leaves any already uploaded files in
        // fileManager.
        ktgRemove.setOnClickListener {
            ktg.visibility = GONE
            addKtg.visibility = VISIBLE
            examination = null
        }

        ktg.setOnClickListener(KtgClickListener(this))

    }

    private fun goToDoctorSelectionScreen() {
        startActivity(SpecializationsActivity.createIntent(this, true))
    }

    /**
     * Chat starts selected. Video and audio behave as a two-way toggle that falls back to chat:
     * tapping an unselected video gives VIDEO_CALL and deselects audio, and tapping it again gives
     * CHAT. Permissions are requested on every tap, including deselection, and the camera is
     * requested only for video.
     */
    private fun initCommunicationMethods() {
        chatMethod.isSelected = true
        videoMethod.setOnClickListener {
            checkAudioVideoPermissions(true)
            it.isSelected = !it.isSelected
            consultationData.communicationMethod = if (it.isSelected)
                CommunicationMethodEnum.VIDEO_CALL.value()
            else
                CommunicationMethodEnum.CHAT.value()
            if (audioMethod.isSelected) {
                audioMethod.isSelected = false
            }
        }
        audioMethod.setOnClickListener {
            checkAudioVideoPermissions()
            it.isSelected = !it.isSelected
            consultationData.communicationMethod = if (it.isSelected)
                CommunicationMethodEnum.AUDIO_CALL.value()
            else
                CommunicationMethodEnum.CHAT.value()
            if (videoMethod.isSelected) {
                videoMethod.isSelected = false
            }
        }
    }

    private fun initAudioRecords() {
        audioRecordsAdapter.setOnDelete(ShowDeleteRecordDialogAction(this))
        val audioRecorsRvLayoutManager = LinearLayoutManager(this)
        audioRecordsRv.layoutManager = audioRecorsRvLayoutManager
        audioRecordsRv.adapter = audioRecordsAdapter
        startRecordAudio.setOnClickListener(StartRecordClickListener(this))
        val onFinishedHandler = UpdateRecordDurationAction(this)
        val onErrorHandler = AnimateRecordCircleAction(this)
        val addToFiles = AddAudioRecordAction(this)
        // A stopped file is always added to the list, but it is uploaded through addToFiles only
        // when the recorder also returned a name. Afterwards the start, attach and divider
        // controls come back and the bar is hidden.
        stopRecordAudio.setOnClickListener {
            val file = audioRecorder.stop()
            val audioFile = file?.first
            val audioName = file?.second
            audioFile?.let {
                audioRecordsAdapter.addRecord(AudioRecordModel(audioFile))
                audioName ?: return@let
                addToFiles.invoke(audioFile, audioName)
            }
            startRecordAudio.visibility = VISIBLE
            recordAudioDivider.visibility = VISIBLE
            attach.visibility = VISIBLE
            attachDivider.visibility = VISIBLE
            recordBar.visibility = INVISIBLE
        }
        audioRecorder.setRecordListener(RecordProgressListener(this, onErrorHandler, onFinishedHandler))
        // The records manager needs the API client and the file controller before it can upload
        // anything the stop button adds.
        val api: RHSJavaApi = CifromedAPI.getInstance(this) as RHSJavaApi
        val fileController = FileController.getClient()
        recordsFileManager.initialize(api, fileController)
    }

    /**
     * Applies a chosen doctor. A price above 0 labels the button "next" (on to payment), otherwise
     * "create". Each method the doctor does not support is disabled and deselected, and the method
     * falls back to CHAT; for example, a doctor with neither video nor audio leaves only chat. KTG
     * requests hide the date block and open the device picker at once.
     */
    private fun initDoctorData(doctorData: DoctorData) {
        consultationData.doctorId = doctorData.doctorId
        consultationData.clinicId = doctorData.clinicId
        val buttonTitleId = if (doctorData.price > 0) {
            R.string.create_consultation_next
        } else {
            R.string.create_consultation_create
        }
        next.setText(buttonTitleId)
        chooseDoctor.visibility = GONE
        selectedDoctor.visibility = VISIBLE
        viewDividerDoctor.visibility = VISIBLE
        dateTimeTitleBlock.visibility = if (doctorData.isKtgRequest) GONE else VISIBLE
        doctorFio.text = doctorData.fullName
        doctorSpecializations.text = doctorData.specializations
        val defaultImage: Drawable = VectorSupportHelper.getDrawable(this, R.drawable.ic_doctor_list_avatar_placeholder)
        Glide.with(this).asBitmap()
                .load(doctorData.avatarUrl)
                .centerCrop()
                .circleCrop()
                .placeholder(defaultImage)
                .into(avatar)

        // One updater is applied to the doctor's preselected date now and is also handed to the
        // schedule initializer.
        val selectDate = DateTitleUpdater(this)
        selectDate.invoke(doctorData.selectedDate)
        DoctorScheduleInitializer(this, selectDate, doctorData).invoke()
        if (doctorData.communicationTypeVideo) {
            videoMethod.isEnabled = true
        } else {
            videoMethod.isEnabled = false
            videoMethod.isSelected = false
            consultationData.communicationMethod = CommunicationMethodEnum.CHAT.value()
        }
        if (doctorData.communicationTypeAudio) {
            audioMethod.isEnabled = true
        } else {
            audioMethod.isEnabled = false
            audioMethod.isSelected = false
            consultationData.communicationMethod = CommunicationMethodEnum.CHAT.value()
        }
        consultationData.isKtgRequest = doctorData.isKtgRequest
        // For KTG requests the form is hidden completely; the picker's result decides whether a
        // consultation is created or the screen is closed.
        if (doctorData.isKtgRequest) {
            viewContent.visibility = GONE
            appBarLayout.visibility = GONE
            val intent = Intent(this, ChooseKtgDeviceActivity::class.java)
            startActivityForResult(intent, REQUEST_PICK_KTG)
        }
    }

    /**
     * Clears both the voice recordings and the attachments, so nothing stays registered once the
     * request is dropped.
     */
    private fun deleteFiles() {
        recordsFileManager.removeAllFiles()
        fileManager.removeAllFiles()
    }

    override fun onBackPressed() {
        // Files are removed, and the activity closed, only when the dialog's action runs;
        // dismissing it keeps the request open.
        CancelCreateRequestDialog.newInstance()
                .setOnAction {
                    deleteFiles()
                    super.onBackPressed()
                }
                .show(supportFragmentManager, CancelCreateRequestDialog.TAG)
    }

    /**
     * The three request codes are checked independently, and only RESULT_OK leads to any change,
     * except for the KTG cancel case.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_PICK_DOCTOR && resultCode == Activity.RESULT_OK) {
            val doctorData = data?.getParcelableExtra<DoctorData>(EXTRA_DOCTOR_DATA)
            doctorData?.let { initDoctorData(it) }
        }
        if (requestCode == REQUEST_PICK_KTG && resultCode == Activity.RESULT_OK) {
            data?.let {
                // A Sonomed result adds its chart image as a research file; the KTG consultation
                // is then created from onFileManagesAddFileDone once the upload finishes.
                if (it.getBooleanExtra("EXTRA_IS_SONOMED_KTG", false)) {
                    // Отметка с Сономеда
                    it.getStringExtra(SonomedResearchActivity.FILE_CHART_IMAGE_PATH_EXTRA)?.let { filepath ->
                        addFile(File(filepath), RESEARCHES_FILE_TAG)
                    }
                } else if (it.getBooleanExtra(EXTRAS_IS_EXAMINATION, false)) {
                    // Same loader as in handleOpenedFrom, but here the consultation is created as
                    // soon as the examination arrives.
                    val id = it.getLongExtra(EXTRAS_EXAMINATION, -1L)
                    LegacyRequestsHelper.getExaminationById(this, id, object : LegacyRequestsHelper.OnExaminationLoadListener {
                        override fun onExaminationLoaded(info: MedicalResearchInfo) {
                            examination = info
                            updateExaminationView()
                            createKtgConsultation()
                        }
                    })
                } else {
                    // The returned Parcelable array is copied into a typed array, and only its
                    // first examination is kept.
                    val list = it.extras?.getParcelableArray("EXTRA_REQUEST_LIST")
                    list?.let {
                        val examinations = Arrays.copyOf(list, list.size, Array<MedicalResearchInfo>::class.java)
                        examination = examinations[0]
                        updateExaminationView()
                        createKtgConsultation()
                    }
                }
            }
        } else if (requestCode == REQUEST_PICK_KTG && resultCode == Activity.RESULT_CANCELED) {
            // A cancelled KTG pick closes the screen for KTG requests. Their content and app bar are
            // hidden in initDoctorData, so there is nothing left to show.
            if (consultationData.isKtgRequest) {
                finish()
            }
        }
        // When the payment screen returns OK under this code, the request is finished: both file
        // lists are cleared and this screen closes.
        if (requestCode == REQUEST_CONSULTATION_PAYMENT_CANCEL && resultCode == Activity.RESULT_OK) {
            deleteFiles()
            finish()
        }
    }

    /**
     * Snapshots the current attachment ids and the examination into the request before handing it
     * to the view model; it is reached after an examination loads or after each upload completes
     * for a KTG request.
     */
    private fun createKtgConsultation() {
        consultationData.files = fileManager.fileIds
        examination?.let {
            consultationData.examinations = listOf(it.Id.toString())
        }
        viewModel.onCreateKtgConsultation(consultationData)
    }

    private fun updateExaminationView() {
        val examination = this.examination
        if (examination != null) {
            ktg.visibility = VISIBLE
            addKtg.visibility = GONE
            ktgName.text = examination.Name
            // Duration is treated as seconds and hours are dropped; for example, 3725 gives 3725 %
            // 3600 = 125, so 2 minutes and 5 seconds, shown as "02:05".
            val minutes = examination.Duration % (60 * 60) / 60
            val seconds = examination.Duration % 60
            val duration = String.format("%02d:%02d", minutes, seconds)
            ktgInfo.text = getString(R.string.ktg_info_text, duration, PSFileUtils.getFormattedFileSize(examination.Size))
        }
    }

    override fun onFileManagesAddFileStart() {
        super.onFileManagesAddFileStart()
        // Lets the view model reflect an upload in progress; each start is matched by
        // onFileUploadComplete on success or on error.
        viewModel.onFileUploadStart()
    }

    override fun onFileManagesAddFileDone(response: RHSResponseObject, model: PSFile) {
        // The uploaded file is first registered through LegacyRequestsHelper, and only its
        // callback updates the count, ends the upload state and, for KTG requests, creates the
        // consultation.
        LegacyRequestsHelper.addFiles(this@CreateRequestActivity, model, object : LegacyRequestsHelper.OnFilesAddListener {
            override fun onFilesAdded() {
                setCountFiles()
                viewModel.onFileUploadComplete()
                if (consultationData.isKtgRequest) {
                    createKtgConsultation()
                }
            }
        })
    }

    override fun onFileManagesAddFileError(error: String?) {
        super.onFileManagesAddFileError(error)
        // Ends the upload state just as success does, but without a recount or KTG creation.
        viewModel.onFileUploadComplete()
    }

    override fun getFileEventListener() = object : PSFileManager.FileEventListener {

        override fun OnAudioFileClicked(psFile: PSFile?) {
        }

        // Deleting a file from the list only needs the counter and the row visibility refreshed.
        override fun OnDeleteFile(fileManager: PSFileManager?, file: PSFile?) {
            setCountFiles()
        }
    }

    override fun setCountFiles() {
        // Zero shows the no-files text and hides the row; any other count uses the plural
        // resource, for example 3 selects the quantity form for 3.
        val count = fileManager.getCount(false)
        if (count == 0) {
            filesCount.text = getString(R.string.emk_files_no_files)
            files.visibility = GONE
        } else {
            filesCount.text = resources.getQuantityString(R.plurals.emk_files_count, count, count)
            files.visibility = VISIBLE
        }
    }

    private fun showDisclaimerIfNeededAndCreateRequest() {
        val dataSource = ConsultationSettingsDataSource(applicationContext)
        // The disclaimer appears only when the app setting and the first-consultation flag are
        // both true; only the dialog's action clears the flag and continues, so it comes back
        // until accepted.
        if (PSApplication.getInstance().isShowDisclaimerFirstConsultation && dataSource.isFirstConsultation) {
            ConsultationDisclaimerDialog.newInstance()
                    .setOnAction {
                        dataSource.setIsFirstConsultation(false)
                        createRequest()
                    }
                    .show(supportFragmentManager, ConsultationDisclaimerDialog.TAG)
        } else {
            createRequest()
        }

    }

    private fun createRequest() {
        consultationData.audioRecords = recordsFileManager.fileIds
        consultationData.files = fileManager.fileIds
        // A missing examination gives an empty list, not null, so the payment screen always
        // receives a list.
        consultationData.examinations = examination?.let { listOf(it.Id.toString()) } ?: listOf()
        val intent = ConsultationPaymentActivity.createIntent(this, consultationData, isFromWrite, isFromDoctorList, isFromMainPage)
        // Started for a result under REQUEST_CONSULTATION_PAYMENT_CANCEL, which onActivityResult
        // uses to clear files and finish.
        startActivityForResult(intent, REQUEST_CONSULTATION_PAYMENT_CANCEL)
    }

    fun updateNextBtnStatus() {
        // Enabled only when all four are present: a non-empty body, a doctor id, a non-empty day
        // and a time. An empty string in body or day counts as missing.
        next.isEnabled = !(TextUtils.isEmpty(consultationData.body) || consultationData.doctorId == null || TextUtils.isEmpty(consultationData.day) || consultationData.time == null)
    }

    /**
     * RECORD_AUDIO, MODIFY_AUDIO_SETTINGS and READ_PHONE_STATE are always requested, and CAMERA is
     * added first only for video; Dexter reports the results to the listener and errors to the
     * logger.
     */
    private fun checkAudioVideoPermissions(isCamera: Boolean = false) {
        val permissionResultAction = ShowProtectAppDialogAction(this)
        val permissions = ArrayList<String>()
        if (isCamera) {
            permissions.add(Manifest.permission.CAMERA)
        }
        permissions.add(Manifest.permission.RECORD_AUDIO)
        permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS)
        permissions.add(Manifest.permission.READ_PHONE_STATE)

        Dexter.withActivity(this)
                .withPermissions(permissions)
                .withListener(CheckAudioVideoPermissionsListener(this, permissionResultAction))
                .withErrorListener(CheckPermissionErrorLogger)
                .check()
    }

    private fun showLoading() {
        progressBar.visibility = VISIBLE
        viewContent.visibility = GONE
    }

    private fun hideLoading() {
        progressBar.visibility = GONE
        viewContent.visibility = VISIBLE
    }

    companion object {

        private const val INITIAL_CIRCLE_SCALE = 0.75F
        private const val DIALOG_UPDATE_INTERVAL: Int = 100
        val TAG: String = CreateRequestActivity::class.java.simpleName

        const val KTG_AVAILABLE_SPECIALIZATION_ID: Long = 52
        private const val RESEARCHES_FILE_TAG = 2

        /**
         * These distinct codes are how onActivityResult tells apart results from the doctor
         * picker, the payment screen and the KTG picker.
         */
        const val REQUEST_CODE_PICK_DOCTOR: Int = 1
        const val REQUEST_CONSULTATION_PAYMENT_CANCEL: Int = 2
        const val REQUEST_PICK_KTG: Int = 3
        const val EXTRA_IS_FROM_WRITE = "EXTRA_IS_FROM_WRITE"
        const val EXTRA_IS_FROM_DOCTOR_LIST = "EXTRA_IS_FROM_DOCTOR_LIST"
        const val EXTRA_IS_FROM_MAINPAGE = "EXTRA_IS_FROM_MAINPAGE"
        const val EXTRAS_IS_EXAMINATION = "EXTRAS_IS_EXAMINATION"
        const val EXTRAS_EXAMINATION = "EXTRAS_EXAMINATION"
        const val EXTRA_DOCTOR_DATA = "EXTRA_DOCTOR_DATA"
        const val EXTRA_DOCTOR_LIST = "EXTRA_DOCTOR_LIST"
        /**
         * Static, so one manager is shared by every instance and reachable from other classes;
         * initFileManager swaps in a new one on each creation.
         */
        var fileManager = PSFileManager(PSApplication.getInstance().applicationContext)

        /**
         * The given string is used as the extra key and set to true; for example, passing
         * EXTRA_IS_FROM_MAINPAGE makes isFromMainPage true in onCreate.
         */
        @JvmStatic
        fun createIntent(context: Context, isFrom: String): Intent = Intent(
            context,
            CreateRequestActivity::class.java
        ).putExtra(isFrom, true)

        /**
         * Setting EXTRA_DOCTOR_LIST makes handleOpenedFrom apply the parcelled doctor on start.
         */
        fun createIntent(context: Context, doctorData: DoctorData) = Intent(context, CreateRequestActivity::class.java)
                .putExtra(EXTRA_DOCTOR_DATA, doctorData as Parcelable)
                .putExtra(EXTRA_DOCTOR_LIST, true)
                .putExtra(EXTRA_IS_FROM_DOCTOR_LIST, true)

        /**
         * The flag and the id go together; handleOpenedFrom reads the id only when
         * EXTRAS_IS_EXAMINATION is true.
         */
        fun createIntent(context: Context, examinationId: Long): Intent {
            return Intent(context, CreateRequestActivity::class.java)
                .putExtra(EXTRAS_IS_EXAMINATION, true)
                .putExtra(EXTRAS_EXAMINATION, examinationId)
        }
    }

}
