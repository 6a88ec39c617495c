/*
 * Edits a medication's daily intake times. The list comes from saved state first, then from the
 * launching intent's existing times, and is otherwise generated from the requested count. One row
 * is added per entry, and tapping a row opens an hour and minute picker whose OK writes the new
 * time into both the list and the row. mTimepoints is the shared state: the rows, the picker and
 * onSaveInstanceState all use it by index. Save returns it with RESULT_OK, while Cancel finishes
 * without a result.
 */
package ru.zalmevia.mobile.patient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Calendar;

import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSPickerDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSStateLinkItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBar;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBarItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;

/**
 * Times of the daily intakes of a medication, one row per intake. Save returns them to
 * ActivityEventMedications under "EXTRA_RATES", in its timepoint format.
 */
public class ActivityMedicationSchedule extends BaseActivity {
    /**
     * EXTRA_RATES serves as the input extra, the saved state key and the result extra, so all
     * three carry the same list of strings.
     */
    private static final String EXTRA_COUNT = "EXTRA_COUNT";
    private static final String EXTRA_RATES = "EXTRA_RATES";

    private ArrayList<String> mTimepoints;
    private LinearLayout mLlTimepoints;
    /**
     * Stops a second picker from opening on a fast double tap.
     */
    private boolean mDialogShowing = false;

    /**
     * New times for the given number of intakes, spread over the day from 08:00.
     */
    public static void showActivity(Activity activity, int timepointsCount) {
        Intent intent = new Intent(activity, ActivityMedicationSchedule.class);
        intent.putExtra(EXTRA_COUNT, timepointsCount);
        // Both launchers use request code 31, which the caller's onActivityResult checks to pick
        // up the times.
        activity.startActivityForResult(intent, 31);
    }

    public static void showActivity(Activity activity, ArrayList<String> timepoints) {
        Intent intent = new Intent(activity, ActivityMedicationSchedule.class);
        intent.putStringArrayListExtra(EXTRA_RATES, timepoints);
        activity.startActivityForResult(intent, 31);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medication_schedule);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.medication_time_hint);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_nav);

        // Saved state is read first so that edits survive recreation; the intent's list is only
        // the starting value.
        if (savedInstanceState != null) {
            mTimepoints = savedInstanceState.getStringArrayList(EXTRA_RATES);
        } else {
            mTimepoints = getIntent().getStringArrayListExtra(EXTRA_RATES);
        }
        // If neither place has a list, times are generated; without EXTRA_COUNT one intake is
        // created.
        if (mTimepoints == null) {
            mTimepoints = createTimepoints(getIntent().getIntExtra(EXTRA_COUNT, 1));
        }

        PSTabBar tabBar = findViewById(R.id.tab_bar);
        tabBar.setBarMode(PSTabBar.BarMode.tbmActionBar);
        PSTabBarItem cancelItem = new PSTabBarItem(this, getString(R.string.emk_allergy_cancel), R.drawable.ic_clear_tapbar);
        tabBar.addButton(cancelItem);
        cancelItem.setOnClickListener(view -> finish());
        PSTabBarItem saveItem = new PSTabBarItem(this, getString(R.string.emk_allergy_save), R.drawable.ic_checked_tapbar);
        tabBar.addButton(saveItem);
        saveItem.setOnClickListener(view -> {
            Intent data = new Intent();
            // Returns the list as edited so far, which holds only the changes confirmed with OK.
            data.putStringArrayListExtra(EXTRA_RATES, mTimepoints);
            setResult(Activity.RESULT_OK, data);
            finish();
        });

        mLlTimepoints = findViewById(R.id.llTimepoints);
        // Each row's index equals its list index, which the picker relies on when it writes back.
        for (int i = 0; i < mTimepoints.size(); i++) {
            addTimepointItem(i);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(EXTRA_RATES, mTimepoints);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow acts like back and leaves without setting a result.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same spread as ActivityEventMedications: twelve hours from 08:00, the step rounded down.
     */
    private ArrayList<String> createTimepoints(int count) {
        ArrayList<String> timepoints = new ArrayList<>();
        // The date part is the current day; only the hour and minute are fixed here.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 0);
        // Example: 3 intakes give a step of 12 / 2 = 6, so 08:00, 14:00 and 20:00; 5 give 3 hours;
        // 14 give 12 / 13 = 0, all at 08:00. A count of 1 uses step 0, and a count of 0 or less
        // yields an empty list.
        int step = count > 1 ? 12 / (count - 1) : 0;
        for (int i = 0; i < count; i++) {
            timepoints.add(PSDateUtils.calendarToDateString(calendar, PSDateUtils.FORMAT_FULL_WITH_TIME_ZONE));
            calendar.add(Calendar.HOUR_OF_DAY, step);
        }
        return timepoints;
    }

    private void addTimepointItem(int index) {
        PSStateLinkItem item = new PSStateLinkItem(this);
        item.setHeader(getString(R.string.medication_schedule_intake, index + 1));
        item.setContent(PSDateUtils.calendarToTimeString(getTimepointCalendar(index)));
        // The lambda keeps both the index and this row, so a picker updates exactly this row.
        item.setOnClickListener(view -> showTimePicker(index, item));
        mLlTimepoints.addView(item);
    }

    /**
     * The offset of a stored time is ignored, as ActivityEventMedications does.
     */
    private Calendar getTimepointCalendar(int index) {
        return PSDateUtils.dateStringToCalendar(mTimepoints.get(index), PSDateUtils.FORMAT_DATE_TIME);
    }

    private void showTimePicker(int index, PSStateLinkItem item) {
        if (mDialogShowing) return;
        mDialogShowing = true;

        // Wheel changes go into this calendar, and only OK writes it into mTimepoints; Cancel
        // leaves the list as it was.
        final Calendar calendar = getTimepointCalendar(index);
        PSPickerDialog dialog = new PSPickerDialog.Builder(this)
                .withTitle(getString(R.string.medication_time_hint))
                .addTimePicker(
                        23,
                        59,
                        calendar, (view, oldValue, newValue) -> {
                    // One callback serves both wheels, told apart by their maximum.
                    if (view.getMaxValue() == 23) {
                        calendar.set(Calendar.HOUR_OF_DAY, newValue);
                    } else if (view.getMaxValue() == 59) {
                        calendar.set(Calendar.MINUTE, newValue);
                    }
                }).withOkButton(view -> {
                    // Stored in the same format as the generated times, so every list entry
                    // returned to the caller has one form.
                    mTimepoints.set(index, PSDateUtils.calendarToDateString(calendar, PSDateUtils.FORMAT_FULL_WITH_TIME_ZONE));
                    item.setContent(PSDateUtils.calendarToTimeString(calendar));
                }).withCancelButton(view -> {

                }).build();

        // The flag is cleared however the dialog closes, so the next tap can open a picker again.
        dialog.setOnDismissListener(dialogInterface -> mDialogShowing = false);

        dialog.show();
    }
}
