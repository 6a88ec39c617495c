/*
 * Shows the patient's consultations as a set of swipeable tabs. After injection and layout
 * inflation, the pager gets an adapter that builds one list fragment per consultation type, and
 * the tab layout takes its tabs and titles from that pager.
 */
package ru.zalmevia.mobile.patient.ui.consultationlist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import kotlinx.android.synthetic.main.activity_consultation_list.*
import ru.zalmevia.mobile.patient.BaseTabBarActivity
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R

class ConsultationListActivity : BaseTabBarActivity() {

  private lateinit var consultationListPagerAdapter: ConsultationListPagerAdapter

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    PSApplication.getApplicationComponent().inject(this)
    setContentView(R.layout.activity_consultation_list)

    consultationListPagerAdapter = ConsultationListPagerAdapter(resources, supportFragmentManager)
    viewPager.adapter = consultationListPagerAdapter
    // There are three pages, so a limit of 3 keeps every page's fragment alive while switching
    // tabs.
    viewPager.offscreenPageLimit = 3
    tabLayout.setupWithViewPager(viewPager)
  }

  companion object {

    /**
     * Starts this screen with no extras.
     */
    @JvmStatic
    fun createIntent(context: Context): Intent = Intent(context, ConsultationListActivity::class.java)

  }
}
