package ru.zalmevia.mobile.patient.rhsbadgedcontrols.calendar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pages of PSCalendar, one grid fragment per month. In month mode PSCalendar builds MAX_MONTHS
 * pages and starts at the middle one, which shows the current month.
 */
public class PSCalendarViewPagerAdapter extends FragmentStatePagerAdapter {

    public static final int MAX_MONTHS = 25;

    private final ArrayList<PSCalendarGridFragment> mPages;

    public PSCalendarViewPagerAdapter(FragmentManager fm, ArrayList<PSCalendarGridFragment> pages) {
        super(fm);
        mPages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        return mPages.get(position);
    }

    @Override
    public int getCount() {
        return mPages.size();
    }
}
