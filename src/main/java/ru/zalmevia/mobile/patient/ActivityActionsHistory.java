/*
 * Shows the user's actions history screen: a toolbar with an up arrow, a hidden tab strip and a
 * ViewPager whose single page is a FragmentActions. Tabs and pager are wired both ways, so tab
 * changes switch pages and page changes select tabs. The activity also serves as the loader
 * callback for calendar event cursors. onCreateLoader hands back the mCursorLoader field.
 * onLoadFinished converts the cursor to event models, passes "Notification" results to
 * mFragmentCalendar when that fragment exists, and then destroys loader 0. The database helper
 * fetched in onCreate is closed in onDestroy.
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
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Date;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.Calendar.CalendarEventModel;
import ru.zalmevia.mobile.patient.fragments.FragmentActions;
import ru.zalmevia.mobile.patient.fragments.FragmentCalendar;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabLayout;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.DBClass;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.PSTableCalendarEvents;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCacheHelper;

public class ActivityActionsHistory extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static int PRELOADER_ID = 88;
    /**
     * This is the pager position of the actions page, matched in CalendarViewPagerAdapter.getItem.
     */
    public static final int TAB_ACTIONS = 0;
    private ViewPager mViewPager;
    private PSTabLayout mTabLayout;
    private FragmentActions mFragmentActions;
    private FragmentCalendar mFragmentCalendar;

    private CalendarCursorLoader mCursorLoader;


    private DBClass mDbClass;

    public static void showActivity(Context context) {
        Intent intent = new Intent(context, ActivityActionsHistory.class);
        context.startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow opens the main screen explicitly and still falls through to the base
        // handling afterwards.
        if (item.getItemId() == android.R.id.home) {
            ActivityMain.showActivity(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar must come before these calls, otherwise getSupportActionBar would
        // return null here.
        getSupportActionBar().setTitle(R.string.start_screen_events);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The helper is obtained here and closed in onDestroy, so its lifetime matches the
        // activity's.
        mDbClass = DBClass.getInstanse(this);
        mTabLayout = (PSTabLayout)findViewById(R.id.tab_layout);
        mViewPager = (ViewPager)findViewById(R.id.vpEvents);
        mTabLayout.addTab(R.string.activity_events_tab_calendar,
                R.drawable.ic_calendar_tab);
        mTabLayout.addTab(R.string.activity_events_tab_actions,
                R.drawable.ic_feed_tab);
        // The pager has only the actions page, which the tabs do not match, so they are not shown.
        mTabLayout.setVisibility(View.GONE);
        // Tab taps scroll the pager to the same index with animation. onPageSelected below carries
        // swipes back to the tab strip.
        mTabLayout.setTabChangedListener( (position) -> {
            mViewPager.setCurrentItem(position, true);
        });
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position,
                                       float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mTabLayout.selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The adapter reports one page, so position 0 (TAB_ACTIONS) is the only page ever
        // requested.
        mViewPager.setAdapter(new CalendarViewPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored and no loader is built here, so whoever starts a loader must
        // assign mCursorLoader beforehand.
        return mCursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The whole cursor is converted into models before the loader's event type is checked.
        ArrayList<CalendarEventModel> arr = PSCacheHelper.getCalendarEventsTable(data);
        CalendarCursorLoader cl = (CalendarCursorLoader)loader;
        // Only loaders built with the "Notification" type feed the calendar fragment, and the null
        // check skips delivery when no calendar fragment exists.
        if(cl.getEventType().equals("Notification")) {
            if(null != mFragmentCalendar) mFragmentCalendar.initEvents(arr);
        }
        // Loader id 0 is destroyed after each result, so a later start with that id runs a fresh
        // load instead of redelivering this cursor.
        getSupportLoaderManager().destroyLoader(0);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * FragmentStatePagerAdapter can drop and recreate page fragments. getItem therefore builds a
     * new FragmentActions each time, and mFragmentActions keeps the most recent one.
     */
    private class CalendarViewPagerAdapter extends FragmentStatePagerAdapter {

        public CalendarViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than TAB_ACTIONS would yield null, but a count of 1 keeps them from
            // being requested.
            Fragment fragment = null;
            switch (position) {
                case TAB_ACTIONS:
                    mFragmentActions = FragmentActions.newInstance();
                    fragment = mFragmentActions;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

    /**
     * A cursor loader that queries calendar events of one type between two dates on a background
     * thread.
     */
    public static class CalendarCursorLoader extends CursorLoader {
        private final SQLiteDatabase sqLiteDatabase;
        private final String eventType;
        private final Date from;
        private final Date to;

        public CalendarCursorLoader(final @NonNull Context context, DBClass db, final String eventType, final Date from, final Date to) {
            super(context);
            // The readable database is opened when the loader is constructed, on the caller's
            // thread, not inside loadInBackground.
            this.sqLiteDatabase = db.getReadableDatabase();
            this.eventType = eventType;
            this.from = from;
            this.to = to;
        }


        @Override
        public Cursor loadInBackground() {
            // This runs on the loader's worker thread, and the returned cursor is delivered to
            // onLoadFinished.
            return  PSTableCalendarEvents.getEventsCursor(this.sqLiteDatabase, this.eventType, this.from, this.to);
        }

        public String getEventType() {
            return eventType;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the helper obtained in onCreate after the base teardown has run.
        mDbClass.close();
    }
}
