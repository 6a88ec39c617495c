/*
 * Ties each consultation tab to its pager position and its title string resource.
 */
package ru.zalmevia.mobile.patient.ui.consultationlist

import androidx.annotation.StringRes
import ru.zalmevia.mobile.patient.R

enum class ConsultationListType(val position: Int, @StringRes val titleRes: Int) {
  OPEN(0, R.string.consultation_list_type_open),
  IN_PROGRESS(1, R.string.consultation_list_type_in_progress),
  CLOSED(2, R.string.consultation_list_type_closed);

  companion object {
    /**
     * Looks a type up by its position field rather than by ordinal; any position outside 0 to 2
     * throws.
     */
    fun fromPosition(position: Int): ConsultationListType = when (position) {
      OPEN.position -> OPEN
      IN_PROGRESS.position -> IN_PROGRESS
      CLOSED.position -> CLOSED
      else -> throw IllegalArgumentException("unknown position=$position")
    }
  }
}
