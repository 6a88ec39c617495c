/*
 * Keeps a patient's food diary for one screen and sends each diary action to DataRepository inside
 * viewModelScope. Each public call creates a new MutableLiveData, starts a coroutine that posts a
 * loading state and then a non-loading state, and returns that LiveData, so every call has its own
 * stream. getFoodDiary replaces the shared days list with the server's week. The add, update and
 * delete calls patch that same list in place after a successful response instead of reloading it,
 * so getDays shows the edits at once. Failed responses and exceptions show a short toast and are
 * logged with Timber.
 */
package ru.zalmevia.mobile.foodfessional.fooddiary

import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ru.zalmevia.mobile.foodfessional.R
import ru.zalmevia.mobile.foodfessional.api.models.DayInfo
import ru.zalmevia.mobile.foodfessional.api.models.FoodItem
import ru.zalmevia.mobile.foodfessional.api.repository.DataRepository
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.doctorlist.ScheduleDayItem
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils
import timber.log.Timber
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class FoodDiaryViewModel @Inject constructor(
    private val application: PSApplication,
    private val repository: DataRepository
) :
    ViewModel() {

    /**
     * These four fields are replaced on every call of their public method. Reading one before its
     * first call throws UninitializedPropertyAccessException. getFoodDiaryData is also compared by
     * identity to spot a request that a newer one has overtaken.
     */
    private lateinit var getFoodDiaryData: MutableLiveData<FoodDiaryViewState>
    private lateinit var addOrUpdateFoodDiaryData: MutableLiveData<FoodDiaryViewState>
    private lateinit var addOrUpdateFoodItemData: MutableLiveData<FoodDiaryViewState>
    private lateinit var deleteFoodItemData: MutableLiveData<FoodDiaryViewState>

    /**
     * Holds the last loaded week plus local edits, and is changed in place. getDays returns this
     * same list object typed as List, so callers see later changes without calling again.
     */
    private var days = ArrayList<DayInfo>()
    fun getDays():List<DayInfo> = days


    companion object {
        private val TAG = FoodDiaryViewModel::class.java.simpleName
    }

    /**
     * Returns the LiveData right away; the loading state and the result arrive later from the
     * coroutine.
     */
    fun getFoodDiary(patientId: Long, startDate: Date, endDate: Date): LiveData<FoodDiaryViewState> {
        getFoodDiaryData = MutableLiveData<FoodDiaryViewState>()
        doGetFoodDiary(patientId, startDate, endDate)
        return getFoodDiaryData
    }

    private fun doGetFoodDiary(patientId: Long, starDate: Date, endDate: Date) {
        // The LiveData of this call is captured before launching, so results go to this caller
        // even if a newer call has replaced the field.
        val data = getFoodDiaryData
        viewModelScope.launch {
            data.value = FoodDiaryViewState(loading = true)
            try {
                val response = repository.getFoodDiary(
                    patientId, PSDateUtils.dateToDateString(starDate), PSDateUtils.dateToDateString(endDate)
                )

                // A request overtaken by a newer one only ends its loading; it neither replaces
                // the cache nor shows its week.
                if (data !== getFoodDiaryData) {
                    data.value = FoodDiaryViewState(loading = false)
                    return@launch
                }

                // Clear then addAll replaces the cache instead of merging it, so local edits made
                // since an earlier load are dropped for the server's version.
                days.clear()
                days.addAll(response.days)

                // The week strip is built from starDate alone, and endDate plays no part in it.
                val myData = getScheduleDayItems(starDate)

                data.value =
                    FoodDiaryViewState(loading = false, dayInfos = response.days, scheduleDayItems = myData)


            } catch (e: Exception) {
                // The application is used as the toast context because this ViewModel holds no
                // Activity.
                Toast.makeText(
                    application, application.getString(R.string.smth_went_wrong),
                    Toast.LENGTH_SHORT
                ).show()
                Timber.d("e = ${e.message}")
                data.value =
                    FoodDiaryViewState(loading = false)
            }
        }
    }

    /**
     * Posts only loading states; the new comment goes into the days cache, not into this LiveData.
     */
    fun addOrUpdateFoodDiary(date: Date, comment: String): LiveData<FoodDiaryViewState> {
        addOrUpdateFoodDiaryData = MutableLiveData<FoodDiaryViewState>()
        doAddOrUpdateFoodDiary(date, comment)
        return addOrUpdateFoodDiaryData
    }

    private fun doAddOrUpdateFoodDiary(date: Date, comment: String) {
        // The body is a JSON object with the single key comment, for example {"comment":"less
        // salt"}.
        val jsonObject = JSONObject(
            mapOf(
                "comment" to comment
            )
        ).toString()
        val body = jsonObject.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

        viewModelScope.launch {
            // State writes here go through the field, not a captured local, so they reach
            // whichever LiveData the latest addOrUpdateFoodDiary call created.
            addOrUpdateFoodDiaryData.value = FoodDiaryViewState(loading = true)
            try {
                val response = repository.addOrUpdateFoodDiary(
                    PSDateUtils.dateToDateString(date), body
                )
                // The cache is patched only on a successful response, so a rejected save leaves
                // the shown comment unchanged.
                if (response.isSuccessful) {
                    var dayFound = false
                    for (day in days) {
                        // Days are matched by calendar day: the ISO date string is parsed and
                        // compared with isTwoDateEqualByDay, and the first match wins.
                        if (PSDateUtils.isTwoDateEqualByDay(PSDateUtils.dateIsoStringToDate(day.date), date)) {
                            dayFound = true
                            day.comment = comment
                            break
                        }
                    }
                    if (!dayFound) {
                        // A comment for a date outside the loaded week gets a new day with no
                        // items, so it still shows in getDays.
                        days.add(DayInfo(PSDateUtils.dateToDateString(date),comment, mutableListOf()))
                    }
                    Toast.makeText(
                        application, application.getString(R.string.comment_updated),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        application, application.getString(R.string.smth_went_wrong),
                        Toast.LENGTH_SHORT
                    ).show()
                    Timber.d("error = ${response.raw()}")
                }
                // Loading ends after both a successful and a failed response.
                addOrUpdateFoodDiaryData.value =
                    FoodDiaryViewState(loading = false)
            } catch (e: Exception) {
                Timber.d("e = ${e.message}")
                Toast.makeText(
                    application, application.getString(R.string.smth_went_wrong),
                    Toast.LENGTH_SHORT
                ).show()
                addOrUpdateFoodDiaryData.value =
                    FoodDiaryViewState(loading = false)
            }
        }
    }

    fun addOrUpdateFoodItem(date: Date, foodItem: FoodItem): LiveData<FoodDiaryViewState> {
        addOrUpdateFoodItemData = MutableLiveData<FoodDiaryViewState>()
        doAddOrUpdateFoodItem(date, foodItem)
        return addOrUpdateFoodItemData
    }

    private fun doAddOrUpdateFoodItem(date: Date, foodItem: FoodItem) {
        val data = addOrUpdateFoodItemData
        viewModelScope.launch {
            data.value = FoodDiaryViewState(loading = true)
            try {
                val response = repository.addOrUpdateFoodItem(
                    PSDateUtils.dateToDateString(date),
                    foodItem
                )
                if (response.isSuccessful) {
                    Timber.d("response.isSuccessful")
                    // The server's id is copied into the caller's FoodItem, so a new item gets an
                    // id that later updates and deletes can match. If the body is null, the item
                    // keeps its old id.
                    response.body()?.let { item ->
                        foodItem.id = item.id
                    }

                    var itemFound = false

                    for (day in days) {
                        if (PSDateUtils.isTwoDateEqualByDay(PSDateUtils.dateIsoStringToDate(day.date), date)) {
                            Timber.d("PSDateUtils.isTwoDateEqualByDay(PSDateUtils.dateIsoStringToDate(day.date), date))")
                            // Only a non-null id that matches counts. An item without an id never
                            // replaces an entry and is appended below.
                            val itemInDay = day.items.find { it.id != null && it.id == foodItem.id }
                            itemInDay?.let {
                                day.items[day.items.indexOf(it)] = foodItem
                                Timber.d(" itemFound = true, ${it.id}")
                                itemFound = true
                            }
                            // The loop stops at the first matching day even when no item matched,
                            // and the fallback below then appends to that day.
                            break
                        }
                    }

                    // Example: editing item 5 on a loaded day replaces it at the same index. A new
                    // item that gets id 9 is added to the end of that day's list, or to a new day
                    // with an empty comment.
                    if (!itemFound){
                        Timber.d("itemNotFound")
                        val dayFound = days.find { PSDateUtils.isTwoDateEqualByDay(PSDateUtils.dateIsoStringToDate(it.date), date) }
                        if (dayFound != null) {
                            Timber.d("isTwoDateEqualByDay")
                            dayFound.items.add(foodItem)
                        } else {
                            Timber.d("dayFound.not()")
                            days.add(DayInfo(PSDateUtils.dateToDateString(date), "", mutableListOf()).also { dayInfo ->
                                dayInfo.items.add(foodItem)
                            })
                        }

                    }
                } else {
                    Toast.makeText(
                        application, application.getString(R.string.smth_went_wrong),
                        Toast.LENGTH_SHORT
                    ).show()
                    Timber.d("error = ${response.raw()}")
                }
                data.value = FoodDiaryViewState(loading = false)
            } catch (e: Exception) {
                Timber.d("e = ${e.message}")
                Toast.makeText(
                    application, application.getString(R.string.smth_went_wrong),
                    Toast.LENGTH_SHORT
                ).show()
                data.value = FoodDiaryViewState(loading = false)
            }
        }
    }

    /**
     * Posts only loading states; the removal is seen through getDays.
     */
    fun deleteFoodItem(itemId: Long, date: Date): LiveData<FoodDiaryViewState> {
        deleteFoodItemData = MutableLiveData<FoodDiaryViewState>()
        doDeleteFoodItem(itemId, date)
        return deleteFoodItemData
    }

    private fun doDeleteFoodItem(
        itemId: Long, date: Date
    ) {
        viewModelScope.launch {
            deleteFoodItemData.value = FoodDiaryViewState(loading = true)
            try {
                // The server deletes by id alone. The date is only used to find the cached day to
                // update.
                val response = repository.deleteFoodItem(itemId)
                if (response.isSuccessful) {
                    val dayFound = days.find { PSDateUtils.isTwoDateEqualByDay(PSDateUtils.dateIsoStringToDate(it.date), date) }
                    if (dayFound != null) {
                        // The break right after remove stops the loop before the iterator moves on
                        // over the changed list.
                        for (item in dayFound.items){
                            if (item.id != null && item.id == itemId){
                                dayFound.items.remove(item)
                                break
                            }
                        }
                    }
                } else {
                    Toast.makeText(
                        application, application.getString(R.string.smth_went_wrong),
                        Toast.LENGTH_SHORT
                    ).show()
                    Timber.d("error = ${response.raw()}")
                }
                deleteFoodItemData.value = FoodDiaryViewState(loading = false)
            } catch (e: Exception) {
                Timber.d("e = ${e.message}")
                Toast.makeText(
                    application, application.getString(R.string.smth_went_wrong),
                    Toast.LENGTH_SHORT
                ).show()
                deleteFoodItemData.value = FoodDiaryViewState(loading = false)
            }
        }
    }

    // Seven consecutive days starting from the Monday of starDate's week
    private fun getScheduleDayItems(starDate: Date): List<ScheduleDayItem> {
        val result: MutableList<ScheduleDayItem> = mutableListOf()
        val calendar = Calendar.getInstance()
        calendar.time = starDate
        // Setting DAY_OF_WEEK stays within the calendar's current week, whose first day depends on
        // the default locale. With weeks starting on Sunday, a Sunday start date moves forward to
        // the next Monday.
        calendar[Calendar.DAY_OF_WEEK] = Calendar.MONDAY
        for (i in 0..6) {
            // Each day is built with an empty list and the flag true. Diary entries are not
            // attached here and come from dayInfos instead.
            result.add(ScheduleDayItem(calendar.time, emptyList(), true))
            // Adding by DAY_OF_YEAR carries over month and year ends, so a week that starts in
            // late December runs on into January.
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }
        return result
    }
}
