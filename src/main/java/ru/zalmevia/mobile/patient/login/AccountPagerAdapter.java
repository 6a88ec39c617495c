/*
 * Pages through a fixed list of fragments but exposes only the first mProgress of them, revealing
 * more as setProgress raises the count.
 */
package ru.zalmevia.mobile.patient.login;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class AccountPagerAdapter extends FragmentStatePagerAdapter {

    private final List<Fragment> mFragments;
    /**
     * Starts at 1, so only the first fragment is shown until setProgress is called. It must not
     * exceed the list size, or getItem throws.
     */
    private int mProgress = 1;

    public AccountPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        mFragments = fragments;

    }

    @Override
    public Fragment getItem(int i) {
        return mFragments.get(i);
    }

    public void setProgress(int progress) {
        mProgress = progress;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mProgress;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes every notifyDataSetChanged rebuild all pages, so a new
        // count takes effect at once.
        return POSITION_NONE;
    }
}
