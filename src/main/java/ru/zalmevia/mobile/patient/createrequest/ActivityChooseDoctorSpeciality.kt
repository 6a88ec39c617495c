/*
 * Lets the patient pick whom to write to. One button opens a free request to a specialist, and
 * four others open a consultation with a doctor on duty, each passing its own Duty value. Every
 * button is bound to its listener once in onCreate, after the layout is set, so the lookups can
 * find the views. The toolbar's home item goes to the main activity instead of the default back
 * navigation. Other screens start this activity through createIntent.
 */
package ru.zalmevia.mobile.patient.createrequest

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import ru.zalmevia.mobile.patient.ActivityMain
import ru.zalmevia.mobile.patient.BaseTabBarActivity
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.createconsultationduty.CreateConsultationDutyActivity
import ru.zalmevia.mobile.patient.createconsultationduty.Duty

class ActivityChooseDoctorSpeciality : BaseTabBarActivity() {
    private lateinit var mMakeRequestToSpecialist: Button
    private lateinit var mMakeRequestToPediatrician: Button
    private lateinit var mMakeRequestToTherapist: Button
    private lateinit var mMakeRequestToInfectionist: Button
    private lateinit var mMakeRequestToGynecologist: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_doctor_speciality)

        // The toolbar lookup here and the button lookups below need the layout from setContentView
        // to be set first, or findViewById finds nothing.
        initTabBar(2)
        setSupportActionBar(findViewById(R.id.toolbar))

        mMakeRequestToSpecialist = findViewById(R.id.make_request_to_specialist)
        mMakeRequestToPediatrician = findViewById(R.id.make_request_to_pediatrician_on_duty)
        mMakeRequestToTherapist = findViewById(R.id.make_request_to_therapist_on_duty)
        mMakeRequestToInfectionist = findViewById(R.id.make_request_to_infectionist_on_duty)
        mMakeRequestToGynecologist = findViewById(R.id.make_request_to_gynecologist_on_duty)

        // The specialist button goes to CreateRequestActivity, and the four duty buttons below all
        // go to CreateConsultationDutyActivity. They differ only in the Duty value, and all five
        // pass the same string as their last argument.
        mMakeRequestToSpecialist.setOnClickListener {
            startActivity(CreateRequestActivity.createIntent(this@ActivityChooseDoctorSpeciality, "EXTRA_IS_FROM_WRITE"))
        }

        mMakeRequestToTherapist.setOnClickListener {
            val intent = CreateConsultationDutyActivity.createIntent(this@ActivityChooseDoctorSpeciality,
                    Duty.THERAPIST, "EXTRA_IS_FROM_WRITE")
            startActivity(intent)
        }

        mMakeRequestToPediatrician.setOnClickListener {
            val intent = CreateConsultationDutyActivity.createIntent(this@ActivityChooseDoctorSpeciality,
                    Duty.PEDIATRICIAN, "EXTRA_IS_FROM_WRITE")
            startActivity(intent)
        }

        mMakeRequestToInfectionist.setOnClickListener {
            val intent = CreateConsultationDutyActivity.createIntent(this@ActivityChooseDoctorSpeciality,
                    Duty.INFECTIONIST, "EXTRA_IS_FROM_WRITE")
            startActivity(intent)
        }

        mMakeRequestToGynecologist.setOnClickListener {
            val intent = CreateConsultationDutyActivity.createIntent(this@ActivityChooseDoctorSpeciality,
                    Duty.GYNECOLOGIST, "EXTRA_IS_FROM_WRITE")
            startActivity(intent)
        }
    }

    /**
     * A null item or any id other than home falls to the else branch, where the superclass
     * decides. Home opens the main activity and reports the event as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                ActivityMain.showActivity(this)
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }

    }

    companion object {
        /**
         * Builds a plain explicit intent with no extras; the caller is the one that starts it.
         */
        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, ActivityChooseDoctorSpeciality::class.java)
        }
    }

}
