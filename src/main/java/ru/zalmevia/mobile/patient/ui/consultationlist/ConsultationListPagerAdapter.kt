/*
 * Feeds the consultation pager: each position maps to a ConsultationListType, which yields a new
 * list fragment and its tab title.
 */
package ru.zalmevia.mobile.patient.ui.consultationlist

import android.content.res.Resources
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ConsultationListPagerAdapter(
    private val resources: Resources,
    fragmentManager: FragmentManager
)
  : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

  /**
   * The page count follows the enum, so fromPosition must handle every value.
   */
  override fun getCount(): Int = ConsultationListType.values().size

  override fun getItem(position: Int): Fragment = ConsultationListFragment.newInstance(ConsultationListType.fromPosition(position))

  override fun getPageTitle(position: Int): CharSequence? {
    val type = ConsultationListType.fromPosition(position)
    return resources.getString(type.titleRes)
  }
}
