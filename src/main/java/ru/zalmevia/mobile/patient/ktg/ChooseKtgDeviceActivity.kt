/*
 * Lets the user pick a KTG device and hands the outcome back to the caller. The Sonomed option
 * first asks for external-storage write permission through Dexter and, once it is granted, starts
 * the Sonomed onboarding for a result. The other device option opens the examination list for a
 * result. onActivityResult forwards whichever result arrives, with EXTRA_IS_SONOMED_KTG set to
 * tell the two apart, and then finishes. The toolbar and go-back button finish with
 * RESULT_CANCELED.
 */
package ru.zalmevia.mobile.patient.ktg

import android.Manifest
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView

import com.google.android.material.appbar.MaterialToolbar
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearchInfo
import ru.zalmevia.mobile.patient.ktg.sonomed.SonomedOnBoardingActivity

class ChooseKtgDeviceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_ktg_device)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        findViewById<AppCompatTextView>(R.id.sonomed).setOnClickListener {
            // A denial does nothing, so the user stays on this screen and can tap again; Dexter
            // errors are only logged through DexterErrorIgnorer.
            Dexter.withActivity(this)
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(object : PermissionListener {
                        override fun onPermissionGranted(response: PermissionGrantedResponse) {
                            startActivityForResult(
                                    Intent(this@ChooseKtgDeviceActivity, SonomedOnBoardingActivity::class.java),
                                    REQUEST_PICK_SONOMED_KTG
                            )
                        }

                        override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken?) {
                            // Goes straight on to the system prompt without showing an
                            // explanation; if the token is null, nothing is requested.
                            token?.continuePermissionRequest()
                        }

                        override fun onPermissionDenied(response: PermissionDeniedResponse) {

                        }
                    })
                    .withErrorListener(DexterErrorIgnorer)
                    .check()
        }
        findViewById<AppCompatTextView>(R.id.ktgDeviceDoctis).setOnClickListener {
            ActivityExaminationList.showActivityForResult(this, arrayListOf<MedicalResearchInfo>(), true, true)
        }

        findViewById<AppCompatTextView>(R.id.goBack).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the two known request codes are handled; any other result is ignored and this
        // screen stays open.
        when (requestCode) {
            // код запроса результата измерения КТГ
            8 -> {
                // data may be null, for example on cancel, in which case no flag is added and a
                // null intent is returned with the same result code.
                data?.putExtra(EXTRA_IS_SONOMED_KTG, false)
                setResult(resultCode, data)
                finish()
            }
            REQUEST_PICK_SONOMED_KTG -> {
                data?.putExtra(EXTRA_IS_SONOMED_KTG, true)
                setResult(resultCode, data)
                finish()
            }
        }
    }

    companion object {

        internal val TAG: String = ChooseKtgDeviceActivity::class.java.simpleName

        /**
         * Request code for the Sonomed flow; it must differ from the examination-list code handled
         * in onActivityResult, or the two branches would collide.
         */
        const val REQUEST_PICK_SONOMED_KTG = 1

        const val EXTRA_IS_SONOMED_KTG = "EXTRA_IS_SONOMED_KTG"
    }
}
