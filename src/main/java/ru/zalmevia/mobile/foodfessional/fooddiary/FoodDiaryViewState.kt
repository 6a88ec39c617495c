/*
 * Holds the food diary screen's loading flag, day infos and schedule days; each field may be null
 * and defaults to null.
 */
package ru.zalmevia.mobile.foodfessional.fooddiary

import ru.zalmevia.mobile.foodfessional.api.models.DayInfo
import ru.zalmevia.mobile.patient.doctorlist.ScheduleDayItem

data class FoodDiaryViewState(
        val loading: Boolean? = null,
        val dayInfos: List<DayInfo>? = null,
        val scheduleDayItems: List<ScheduleDayItem>? = null
)
