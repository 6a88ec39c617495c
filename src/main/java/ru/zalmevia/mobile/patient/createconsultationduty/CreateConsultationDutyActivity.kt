package ru.zalmevia.mobile.patient.createconsultationduty

import android.Manifest
import android.util.Log
import android.view.View
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.PermissionRequestErrorListener
import com.karumi.dexter.listener.single.PermissionListener
import io.reactivex.functions.Consumer
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearchInfo
import ru.zalmevia.mobile.patient.ktg.ActivityExamination
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSAudioRecorder
import timber.log.Timber

class CreateConsultationDutyActivity {

	class AudioRecordListener(private val activity: CreateConsultationDutyActivity,
							  private val animateCircleRecord: () -> Unit,
							  private val updateRecordDurationText: () -> Unit) : PSAudioRecorder.RecordListener {

		override fun volumeUpdated(value: Float) {
			// Hops to the UI thread so the lambda can update views whatever thread the recorder
			// reports from; the volume value itself is not passed on.
			activity.runOnUiThread {
				animateCircleRecord()
			}
		}

		override fun durationUpdated(duration: Int) {
			activity.runOnUiThread {
				updateRecordDurationText()
			}
		}
	}


	class KtgClickListener(private val activity: CreateConsultationDutyActivity) : View.OnClickListener {

		class KtgPermissionListener(private val info: MedicalResearchInfo,
									private val clickListener: KtgClickListener) : PermissionListener {


			/**
			 * A denial does nothing, so the examination screen opens only after the permission is
			 * granted.
			 */
			override fun onPermissionDenied(response: PermissionDeniedResponse) {
			}

			override fun onPermissionGranted(response: PermissionGrantedResponse) {
				ActivityExamination.showActivity(clickListener.activity, info, false)
			}

			override fun onPermissionRationaleShouldBeShown(request: PermissionRequest, token: PermissionToken?) {
				// Continues straight to the system dialog without showing a rationale; if the
				// token is null, the request stays paused.
				token?.continuePermissionRequest()
			}
		}

		/**
		 * Hands errors to the logger, which writes them only at debug level.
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
			// Without a selected examination, the click does nothing and no permission is
			// requested.
			activity.examination?.let {
				Dexter.withActivity(activity).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(KtgPermissionListener(it, this))
							.withErrorListener(KtgPermissionErrorListener).check()
			}
		}

	}

	object LogErrorConsumer : Consumer<Throwable> {

		override fun accept(e: Throwable) {
			// The message may be null, but the throwable still logs its stack trace.
			Log.e(TAG, e.message, e)
		}
	}
	companion object {
		private val TAG = CreateConsultationDutyActivity::class.java.simpleName
	}

}
