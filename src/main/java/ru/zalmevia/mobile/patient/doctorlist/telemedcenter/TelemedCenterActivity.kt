/*
 * Shows a promotion banner's HTML text and image above a list of doctors, and opens a doctor's
 * profile when a row is tapped. The banner arrives as a parcelable intent extra that createIntent
 * puts in. onCreate reads the banner, hands it to the view model, and then observes the view
 * model's state. Each emitted state toggles the progress bar and refills the adapter, and each of
 * these happens only when its field is non-null.
 */
package ru.zalmevia.mobile.patient.doctorlist.telemedcenter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_telemed_center.*
import ru.zalmevia.mobile.patient.BaseTabBarActivity
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctors.DoctorItem
import ru.zalmevia.mobile.patient.api.RHSModels.Response.promotionbanners.PromotionBannerItem
import ru.zalmevia.mobile.patient.doctorprofile.DoctorProfileActivity
import ru.zalmevia.mobile.patient.ui.common.AppViewModelFactory

class TelemedCenterActivity : BaseTabBarActivity() {

    private lateinit var adapter: TelemedCentersAdapter

    private lateinit var viewModel:TelemedCenterViewModel

    @Inject
    lateinit var viewModelFactory: AppViewModelFactory

    private lateinit var banner:PromotionBannerItem

    companion object {
        private const val EXTRA_PROMOTION_BANNER = "EXTRA_PROMOTION_BANNER"

        fun createIntent(context: Context,banner:PromotionBannerItem): Intent {
            return Intent(context, TelemedCenterActivity::class.java)
                .putExtra(EXTRA_PROMOTION_BANNER, banner)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_telemed_center)
        // Injection must run before viewModelFactory is read at the ViewModelProvider call below.
        PSApplication.getApplicationComponent().inject(this)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        // The extra is required: !! throws if the activity is started without the banner extra.
        banner = intent.getParcelableExtra(EXTRA_PROMOTION_BANNER)!!
        toolbar.title = getString(R.string.eco_and_reproductology)
        telemedDescription.settings.javaScriptEnabled = true
        telemedDescription.loadDataWithBaseURL(null,banner.text,"text/html","utf-8",null)
        val lm = LinearLayoutManager(this)
        rv.layoutManager = lm

        adapter = TelemedCentersAdapter(::navigateToDoctorProfileScreen)
        rv.adapter = adapter

        Glide.with(this)
            .load(banner.image)
            .into(telemedImage)
        viewModel = ViewModelProvider(this, viewModelFactory).get(TelemedCenterViewModel::class.java)
        // This runs on every activity creation, so a recreated activity starts a new fetch even
        // though the view model itself survives.
        viewModel.onCreate(banner)
        viewModel.doctorsViewState.observe(this, Observer { doctorsViewState ->
            doctorsViewState?.let{
                // Loading and doctors are applied separately because loading and error states
                // carry no doctors, so the previously shown list stays in place.
                it.loading?.let{loading ->
                    progressBar.visibility = if (loading) View.VISIBLE else View.GONE
                }
            }
            doctorsViewState?.let{
                it.doctors?.let { doctors ->
                    adapter.setData(doctors)
                }
            }
        })
    }

    /**
     * Passed to the adapter as the row click callback and opens the profile by doctorId.
     */
    private fun navigateToDoctorProfileScreen(doctor: DoctorItem) {
        startActivity(DoctorProfileActivity.createIntent(this, doctor.doctorId))
    }

}
