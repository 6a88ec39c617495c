/*
 * Shows a single-page calendar pager and keeps its events in step from two sources: a local events
 * table read through a cursor loader, and the calendar API queried by period together with a
 * stored last-modified value. requestEvents first restarts the loader so cached rows reach
 * FragmentCalendar. It then fetches from the server under a preloader dialog keyed by
 * PRELOADER_ID. Fresh results are filtered to appointments and medicines, handed to the fragment
 * and saved to the table, and the reply's last-modified value is stored for that period key.
 * requestEventsOnDate does the same for a single day without the preloader or the last-modified
 * update.
 */
package ru.zalmevia.mobile.patient;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Event.EventsRequestModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Calendar.CalendarEventListModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Calendar.CalendarEventModel;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.fragments.FragmentActions;
import ru.zalmevia.mobile.patient.fragments.FragmentCalendar;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabLayout;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.DBClass;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.PSTableCalendarEvents;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.interfaces.IActionDone;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCacheHelper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;

public class ActivityCalendar extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private DBClass mDbClass;
    /**
     * Static, so the value is shared across instances. requestEvents replaces it with a value
     * derived from the start date, and the same value later closes that request's dialog.
     */
    private static int PRELOADER_ID = 88;
    /**
     * Page index of the calendar in the pager adapter.
     */
    public static final int TAB_CALENDAR = 0;
    private PSTabLayout mTabLayout;
    private FragmentCalendar mFragmentCalendar;
    private FragmentActions mFragmentActions;
    private ViewPager mViewPager;
    /**
     * Built anew by every requestEvents call and handed to the LoaderManager through
     * onCreateLoader.
     */
    private CalendarCursorLoader mCursorLoader;

    public static void showActivity(Context context, int flags) {
        Intent intent = new Intent(context, ActivityCalendar.class);
        // The caller's flags are added to the launch intent.
        intent.addFlags(flags);
        context.startActivity(intent);
    }

    public static void showActivity(Context context) {
        context.startActivity(new Intent(context, ActivityCalendar.class));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen, and the item still goes on to the superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.emk_taking_drugs);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Shared database helper; this activity closes it in onDestroy.
        mDbClass = DBClass.getInstanse(this);
        mTabLayout = findViewById(R.id.tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.vpEvents);
        mTabLayout.addTab(R.string.activity_events_tab_calendar, R.drawable.ic_calendar_tab);
        mTabLayout.addTab(R.string.activity_events_tab_actions, R.drawable.ic_feed_tab);
        // The pager has only the calendar page and no page for the actions tab, so the tabs are
        // not shown.
        mTabLayout.setVisibility(View.GONE);
        // Tab and pager stay in step both ways: a tab change moves the pager, and a page change
        // selects the tab.
        mTabLayout.setTabChangedListener(index -> mViewPager.setCurrentItem(index, true));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                mTabLayout.selectTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        mViewPager.setAdapter(new CalendarViewPagerAdapter(getSupportFragmentManager()));
    }

    public void requestEvents(final Date from, final Date to, final String eventType) {
        // The previous request's dialog is closed before its id is overwritten; otherwise nothing
        // could close it by id afterwards.
        CifromedAPI.getPreloader().die(PRELOADER_ID);

        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(from);
        // Calendar.MONTH is zero-based, so the fourth month, day 7, adds 3*100 + 7 = 307 to
        // year*10000. The result is not the usual year-month-day number.
        PRELOADER_ID = gc.get(Calendar.YEAR) * 10000 + gc.get(Calendar.MONTH) * 100 + gc.get(Calendar.DAY_OF_MONTH);

        // Must be assigned before restartLoader, because onCreateLoader returns this field.
        mCursorLoader = new CalendarCursorLoader(this, mDbClass, eventType, from, to);
        // Loader 0 is restarted, so a new query replaces any earlier one and cached rows for the
        // new range are delivered to onLoadFinished.
        getSupportLoaderManager().restartLoader(0, null, this);

        String startDate = PSDateUtils.dateToDateString(from);
        String endDate = PSDateUtils.dateToDateString(to);

        // The period key ties the stored last-modified value to this from/to range. The value is
        // sent with the request, and a 304 reply is treated as nothing new.
        String value = PSCacheHelper.getEventsNotificationsByPeriodKey(from, to);
        String lastModified = DBClass.getEventsTableLastModifiedByKey(this, value);
        // Type "All" is always requested; narrowing to eventType and event kinds happens on the
        // client.
        EventsRequestModel eventsRequestModel = new EventsRequestModel(startDate, endDate, "All", lastModified);

        CifromedAPI.setPreloader();
        // Manual control is switched on here and switched off again on every ending path: 304, no
        // matching fragment or type, save completion and failure.
        CifromedAPI.getPreloader().setIsHandControl(true);
        CifromedAPI.getPreloader().showDialog(ActivityCalendar.this, PRELOADER_ID);
        CifromedAPI.getInstance(this).Calendar().GetCalendarEventsByPeriod(eventsRequestModel, new OnRequestEntityComplete<CalendarEventListModel>() {

            @Override
            public void OnSuccess(RHSResponseObject result, CalendarEventListModel entity) {
                super.OnSuccess(result, entity);
                // On 304 the cached rows already delivered by the loader stand, and only the
                // dialog is closed.
                if (result.code == 304) {
                    CifromedAPI.getPreloader().die(PRELOADER_ID);
                    CifromedAPI.getPreloader().setIsHandControl(false);
                    return;
                }
                ArrayList<CalendarEventModel> allEvents = new ArrayList<>();
                // The response is used only for "Notification" requests while the calendar
                // fragment exists. Only events whose type is Appointment or Medicine, in any
                // letter case, are kept.
                if (eventType.equals("Notification") && mFragmentCalendar != null) {
                    for (int i = 0; i < entity.Events.size(); ++i) {
                        CalendarEventModel model = entity.Events.get(i);
                        if (model.eventType.equalsIgnoreCase("Appointment")
                                || model.eventType.equalsIgnoreCase("Medicine"))
                            allEvents.add(model);
                    }

                    mFragmentCalendar.initEvents(allEvents);

                    // The saved range runs from the calendar start day of from to the calendar end
                    // day of to, both set to the default time zone.
                    Date startOfCalendar = PSDateUtils.getCalendarStartDay(from);
                    startOfCalendar = PSDateUtils.setDefaultTimeZone(startOfCalendar);
                    Date endOfCalendar = PSDateUtils.getCalendarEndDay(to);
                    endOfCalendar = PSDateUtils.setDefaultTimeZone(endOfCalendar);
                    // getHeaderField returns null when the header is absent, and that null is what
                    // gets stored for this key once the events are saved.
                    String lastModified = result.urlConnection.getHeaderField("last-modified");
                    PSCacheHelper.saveCalendarEventsAsync(ActivityCalendar.this, allEvents, startOfCalendar, endOfCalendar, new IActionDone() {
                        @Override
                        public void onStart() {}
                        @Override
                        public void onComplete(boolean isSaved) {
                            // The stamp is stored and the fragment reloads only after a successful
                            // save. After a failed save the old stamp is kept, so the next request
                            // for this period is not answered by a 304 on this save's data.
                            if (isSaved) {
                                DBClass.setEventsTableLastModifiedByKey(ActivityCalendar.this, value, lastModified);
                                mFragmentCalendar.loadEventListDot();
                                mFragmentCalendar.loadEventList();
                            }
                            // The dialog closes whether or not the save succeeded.
                            CifromedAPI.getPreloader().die(PRELOADER_ID);
                            CifromedAPI.getPreloader().setIsHandControl(false);
                        }
                    });
                } else {
                    CifromedAPI.getPreloader().die(PRELOADER_ID);
                    CifromedAPI.getPreloader().setIsHandControl(false);
                }
            }
            @Override
            public void OnFail(RHSResponseObject result, String errorMessage) {
                super.OnFail(result, errorMessage);
                PSDialogUtils.doShowErrorFromResult(ActivityCalendar.this, errorMessage);
                CifromedAPI.getPreloader().die(PRELOADER_ID);
                CifromedAPI.getPreloader().setIsHandControl(false);
            }
            @Override
            public void OnStart(RHSResponseObject result, AsyncTaskBase task) {

            }

        });
    }

    /**
     * Fetches and saves a single day. The last-modified value is still looked up by the from/to
     * period key, but it is never updated here. No preloader is shown.
     */
    public void requestEventsOnDate(Date date, Date from, Date to, final String eventType) {
        String startDate = PSDateUtils.dateToDateString(date);
        String endDate = PSDateUtils.dateToDateString(date);
        String value = PSCacheHelper.getEventsNotificationsByPeriodKey(from, to);
        String lastModified = DBClass.getEventsTableLastModifiedByKey(this, value);
        EventsRequestModel eventsRequestModel = new EventsRequestModel(startDate, endDate, "All", lastModified);
        CifromedAPI.getInstance(this).Calendar().GetCalendarEventsByPeriod(eventsRequestModel, new OnRequestEntityComplete<CalendarEventListModel>() {
            @Override
            public void OnStart(RHSResponseObject result, AsyncTaskBase task) {
                super.OnStart(result, task);
            }
            @Override
            public void OnSuccess(RHSResponseObject result, CalendarEventListModel entity) {
                super.OnSuccess(result, entity);
                // Nothing changed on the server, so there is nothing to save.
                if (result.code == 304) {
                    return;
                }
                ArrayList<CalendarEventModel> allEvents = new ArrayList<>();
                if (eventType.equals("Notification") && mFragmentCalendar != null) {
                    for (int i = 0; i < entity.Events.size(); ++i) {
                        CalendarEventModel model = entity.Events.get(i);
                        if (model.eventType.equalsIgnoreCase("Appointment")
                                || model.eventType.equalsIgnoreCase("Medicine"))
                            allEvents.add(model);
                    }
                    // Both bounds come from the same date, so only that day's range is replaced in
                    // the cache.
                    Date startOfCalendar = PSDateUtils.getCalendarStartDay(date);
                    startOfCalendar = PSDateUtils.setDefaultTimeZone(startOfCalendar);
                    Date endOfCalendar = PSDateUtils.getCalendarEndDay(date);
                    endOfCalendar = PSDateUtils.setDefaultTimeZone(endOfCalendar);
                    PSCacheHelper.saveCalendarEventsAsync(ActivityCalendar.this, allEvents, startOfCalendar, endOfCalendar, new IActionDone() {
                        @Override
                        public void onStart() { }
                        @Override
                        public void onComplete(boolean isSaved) {
                            if (isSaved) {
                                mFragmentCalendar.loadEventListDot();
                                mFragmentCalendar.loadEventList();
                            }
                        }
                    });
                }
            }
            @Override
            public void OnFail(RHSResponseObject result, String errorMessage) {
                // Only the error is shown, because no dialog was opened for this request.
                super.OnFail(result, errorMessage);
                PSDialogUtils.doShowErrorFromResult(ActivityCalendar.this, errorMessage);
            }
        });
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int i, @Nullable Bundle bundle) {
        return mCursorLoader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // The cast holds because onCreateLoader only ever returns a CalendarCursorLoader. Rows
        // reach the fragment only for "Notification" loads.
        ArrayList<CalendarEventModel> allEvents = PSCacheHelper.getCalendarEventsTable(cursor);
        if ((((CalendarCursorLoader) loader).getEventType().equals("Notification") && mFragmentCalendar != null)) {
            mFragmentCalendar.initEvents(allEvents);
        }
        // Loader 0 is destroyed once read; the next requestEvents creates it again through
        // restartLoader, with the new loader and range.
        getSupportLoaderManager().destroyLoader(0);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDbClass.close();
    }

    /**
     * Takes a readable database when it is built and runs the events query for its type and date
     * range on the loader's background thread.
     */
    public static class CalendarCursorLoader extends CursorLoader {

        private final String eventType;
        private final SQLiteDatabase sqLiteDatabase;
        private final Date from;
        private final Date to;

        public CalendarCursorLoader(Context context, DBClass dbClass, String eventType, final Date from, final Date to) {
            super(context);
            this.sqLiteDatabase = dbClass.getReadableDatabase();
            this.eventType = eventType;
            this.from = from;
            this.to = to;
        }

        @Override
        public Cursor loadInBackground() {
            return PSTableCalendarEvents.getEventsCursor(sqLiteDatabase, eventType, from, to);
        }

        public String getEventType() {
            return eventType;
        }
    }

    /**
     * A single page: each getItem call creates a new FragmentCalendar and stores it in
     * mFragmentCalendar, which the request callbacks check for null before use.
     */
    private class CalendarViewPagerAdapter extends FragmentStatePagerAdapter {

        public CalendarViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case TAB_CALENDAR:
                    mFragmentCalendar = FragmentCalendar.newInstance(ActivityCalendar.this);
                    return mFragmentCalendar;
            }
            return null;
        }

        @Override
        public int getCount() {
            // Only position TAB_CALENDAR is ever requested, so the null return in getItem is not
            // used.
            return 1;
        }
    }
}
