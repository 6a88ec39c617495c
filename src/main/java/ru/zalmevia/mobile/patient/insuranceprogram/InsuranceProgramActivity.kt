/*
 * Shows one insurance program. createIntent packs a PolicyModel's program name and description
 * into intent extras, and onCreate reads them back to fill a title and an HTML-rendered
 * description under the tab bar. Callers should build the intent with createIntent so both extras
 * use the private keys. The toolbar's navigation button acts as back.
 */
package ru.zalmevia.mobile.patient.insuranceprogram

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat

import ru.zalmevia.mobile.patient.BaseTabBarActivity
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSModels.Response.policy.PolicyModel

class InsuranceProgramActivity : BaseTabBarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_insurance_program)
        initTabBar(5)

        val policyName = intent.getStringExtra(EXTRA_POLICY_NAME)
        // The description must be present, because a missing extra throws here through !!; the
        // name may be null, which leaves the title blank.
        val policyDescription = intent.getStringExtra(EXTRA_POLICY_DESCRIPTION)!!

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.textViewTitle).text = policyName
        // FROM_HTML_MODE_LEGACY renders tags in the description as styled text instead of showing
        // them literally.
        findViewById<TextView>(R.id.textViewDescription).text =
            HtmlCompat.fromHtml(policyDescription, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    companion object {

        private const val EXTRA_POLICY_NAME = "policy_name"
        private const val EXTRA_POLICY_DESCRIPTION = "policy_description"

        @JvmStatic
        fun createIntent(context: Context, item: PolicyModel): Intent {
            return Intent(context, InsuranceProgramActivity::class.java)
                .putExtra(EXTRA_POLICY_NAME, item.programName)
                .putExtra(EXTRA_POLICY_DESCRIPTION, item.description)
        }
    }
}
