/*
 * Shows an onboarding screen whose button opens SonomedResearchActivity for a result. This screen
 * then hands that result code and data back to its own caller and closes. The toolbar's navigation
 * button closes the screen without setting a result.
 */
package ru.zalmevia.mobile.patient.ktg.sonomed

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import ru.zalmevia.mobile.patient.R

class SonomedOnBoardingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sonomed_onboarding)
        findViewById<Button>(R.id.connectToDevice)
            .setOnClickListener {
                startActivityForResult(Intent(this, SonomedResearchActivity::class.java), 1)
            }
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 1 is the code passed when the research screen is launched, so other codes
        // are ignored.
        if (requestCode == 1) {
            setResult(resultCode, data)
            finish()
        }
    }
}
