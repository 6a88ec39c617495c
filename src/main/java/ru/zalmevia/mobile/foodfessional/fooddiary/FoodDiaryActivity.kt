/*
 * Shows a food diary one week at a time, with a strip of days on top and the selected day's food
 * entries and comment below. onCreate wires the views, moves calendarStart to Monday and loads
 * that week through getFoodDiary. The loaded week refills the day strip and shows the entry for
 * selectedDate. Tapping a day fills the list from the view model's getDays(). initFoodDiaryAdapter
 * builds a fresh FoodDiaryAdapter each time and sends its save, comment and delete callbacks to
 * the view model, keyed by selectedDate, so calendarStart and selectedDate are the state every
 * path shares.
 */
package ru.zalmevia.mobile.foodfessional.fooddiary

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import java.util.Calendar
import java.util.Date
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_food_diary.*
import ru.zalmevia.mobile.foodfessional.FoodFessionalApplication
import ru.zalmevia.mobile.foodfessional.R
import ru.zalmevia.mobile.foodfessional.common.AppViewModelFactory
import ru.zalmevia.mobile.patient.bases.PSProfile
import ru.zalmevia.mobile.patient.requestinformation.ScheduleDaysAdapter
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils

class FoodDiaryActivity : AppCompatActivity() {

    @Inject
    lateinit var viewModelFactory: AppViewModelFactory
    private lateinit var viewModel: FoodDiaryViewModel
    private lateinit var foodDiaryAdapter: FoodDiaryAdapter
    private lateinit var scheduleDaysAdapter: ScheduleDaysAdapter
    private var itemTouchHelper: ItemTouchHelper? = null
    /**
     * The date whose entries are shown, and the date each save, comment or delete is sent under;
     * it starts as the current moment.
     */
    var selectedDate = Date()
    private var calendarStart = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_food_diary)
        FoodFessionalApplication.applicationComponent.inject(this)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        viewModel = ViewModelProvider(this, viewModelFactory).get(FoodDiaryViewModel::class.java)
        floatingActionButton.setOnClickListener {
            // The adapter is only created once a week has loaded or a day is tapped, so this check
            // stops a tap that comes earlier from reading an uninitialized property; a new row is
            // only added when onSaveLastItem returns true.
            if (::foodDiaryAdapter.isInitialized && foodDiaryAdapter.onSaveLastItem()) {
                foodDiaryAdapter.addItem(selectedDate)
                empty.visibility = View.GONE
                foodDiaryAdapter.setCommentVisible(true)
            }
        }
        scheduleDaysAdapter = ScheduleDaysAdapter(this@FoodDiaryActivity) {
            selectedDate = it.date
            // The screen is reset to an empty day with a fresh adapter first, so a date with no
            // matching entry in getDays() stays empty rather than keeping the previous day's rows.
            empty.visibility = View.VISIBLE
            foodDiaryAdapter.setCommentVisible(false)
            initFoodDiaryAdapter()
            tvSelectedDate.text = PSDateUtils.getDateStringWithWeekDayName(it.date)
            for (dayInfo in viewModel.getDays()) {
                if (PSDateUtils.isTwoDateEqualByDay(
                        it.date,
                        PSDateUtils.dateIsoStringToDate(dayInfo.date)
                    )
                ) {
                    foodDiaryAdapter.setItems(dayInfo.items)
                    // A day with no items shows the empty placeholder and hides the comment, and a
                    // day with items does the reverse.
                    empty.visibility = if (dayInfo.items.isEmpty()) View.VISIBLE else View.GONE
                    foodDiaryAdapter.setCommentVisible(dayInfo.items.isNotEmpty())
                    // A null comment leaves the fresh adapter's comment as it was.
                    dayInfo.comment?.let { comment -> foodDiaryAdapter.setCommentText(comment) }

                    break
                }
            }
        }
        weekdaysRv.adapter = scheduleDaysAdapter
        calendarStart.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
        getFoodDiary()
        arrowPreviousWeek.setOnClickListener {
            // Moving back seven days keeps calendarStart on a Monday, and the selection jumps to
            // that Monday so it lies inside the week that is requested next; for example, Monday
            // the 10th becomes Monday the 3rd.
            calendarStart.add(Calendar.DAY_OF_YEAR, -7)
            selectedDate = calendarStart.time
            getFoodDiary()
        }
        arrowNextWeek.setOnClickListener {
            calendarStart.add(Calendar.DAY_OF_YEAR, 7)
            selectedDate = calendarStart.time
            getFoodDiary()
        }
        tvSelectedDate.text = PSDateUtils.getDateStringWithWeekDayName(selectedDate)

    }

    private fun initFoodDiaryAdapter() {
        // The dialog's chosen portion is appended to the list the adapter passes in, and the
        // adapter's callback then runs so it can react to the new item.
        foodDiaryAdapter = FoodDiaryAdapter { items, block ->
            PortionDataDialog.newInstance()
                .setOnAction { item ->
                    items.add(item)
                    block.invoke()
                }.show(supportFragmentManager, PortionDataDialog.TAG)
        }
        // Each send registers an observer on the LiveData returned for that call, and only the
        // spinner is driven by its state.
        foodDiaryAdapter.setOnSendCommentClickListener { text ->
            viewModel.addOrUpdateFoodDiary(selectedDate, text)
                .observe(this@FoodDiaryActivity, Observer { state ->
                    state.loading?.let { loading ->
                        if (loading) progress.visibility =
                            View.VISIBLE else progress.visibility = View.GONE
                    }
                })
        }
        foodDiaryAdapter.setOnSaveCardClickListener { item ->
            viewModel.addOrUpdateFoodItem(selectedDate, item)
                .observe(this@FoodDiaryActivity, Observer { state ->
                    state.loading?.let { loading ->
                        if (loading) progress.visibility =
                            View.VISIBLE else progress.visibility = View.GONE
                    }
                })
        }
        // Editing opens the same dialog preloaded with the item, and the result goes back through
        // the adapter's onEdit callback.
        foodDiaryAdapter.setOnEditProductListener { item, onEdit ->
            PortionDataDialog.newInstance(item)
                .setOnAction { onEdit.invoke(it) }
                .show(supportFragmentManager, PortionDataDialog.TAG)
        }
        foodDiaryAdapter.setOnDeleteFoodItemListener {
            viewModel.deleteFoodItem(it, selectedDate)
                .observe(this@FoodDiaryActivity, Observer { state ->
                    state.loading?.let { loading ->
                        if (loading) progress.visibility =
                            View.VISIBLE else progress.visibility = View.GONE
                    }
                })
        }
        foodRv.adapter = foodDiaryAdapter
        // The previous helper is detached before a new one is made, so swipes are never handled
        // against an adapter that has been replaced.
        itemTouchHelper?.attachToRecyclerView(null)
        val swipeHandler = SwipeToDeleteCallback(foodDiaryAdapter, this@FoodDiaryActivity)
        itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper?.attachToRecyclerView(foodRv)
    }

    private fun getFoodDiary() {
        val profile = PSProfile(application)
        // The requested range runs from calendarStart, a Monday, to the Sunday six days later
        val calendarEnd = Calendar.getInstance()
        calendarEnd.time = calendarStart.time
        // Six days after the Monday gives the Sunday that closes the week, so Monday the 3rd
        // requests the 3rd to the 9th.
        calendarEnd.add(Calendar.DAY_OF_YEAR, 6)
        viewModel.getFoodDiary(
            patientId = profile.mId,
            startDate = calendarStart.time,
            endDate = calendarEnd.time
        ).observe(this@FoodDiaryActivity, Observer { state ->
            state.scheduleDayItems?.let {
                // Each load with day items rebuilds the adapter and shows an empty day, and then
                // swaps in the entry for selectedDate if one matches by day.
                initFoodDiaryAdapter()
                foodDiaryAdapter.setCommentVisible(false)
                empty.visibility = View.VISIBLE
                scheduleDaysAdapter.setItems(it)
                scheduleDaysAdapter.setSelectedDate(selectedDate)
                tvSelectedDate.text = PSDateUtils.getDateStringWithWeekDayName(selectedDate)
                state.dayInfos?.let { dayInfos ->
                    dayInfos.firstOrNull { dayInfo ->
                        PSDateUtils.isTwoDateEqualByDay(selectedDate, PSDateUtils.dateIsoStringToDate(dayInfo.date))
                    }?.let { currentDayInfo ->
                        if (dayInfos.isNotEmpty()) {
                            currentDayInfo.comment?.let { comment ->
                                foodDiaryAdapter.setCommentText(comment)
                            }
                        }
                        // The items, placeholder and comment visibility follow the same rule as in
                        // the day-tap handler.
                        foodDiaryAdapter.setItems(currentDayInfo.items)
                        empty.visibility =
                            if (currentDayInfo.items.isEmpty()) View.VISIBLE else View.GONE
                        foodDiaryAdapter.setCommentVisible(currentDayInfo.items.isNotEmpty())
                    }
                }
            }
            // While the week loads, the list is hidden behind the spinner; the per-item calls
            // above only toggle the spinner.
            state.loading?.let { loading ->
                if (loading) {
                    foodRv.visibility = View.GONE
                    progress.visibility = View.VISIBLE
                } else {
                    foodRv.visibility = View.VISIBLE
                    progress.visibility = View.GONE
                }
            }
        })
    }
}
