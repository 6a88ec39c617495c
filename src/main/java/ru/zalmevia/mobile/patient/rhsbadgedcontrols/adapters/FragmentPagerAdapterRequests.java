/*
 * Supplies a fixed number of FragmentRequestList pages to a state-saving pager, building each page
 * on first request and reusing it afterwards. The constructor fixes the page count by filling the
 * list with nulls. getItem fills an empty slot with a fragment made from its position and the
 * shared cache helper, and gives it the shared action callback before storing it.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import ru.zalmevia.mobile.patient.rhsbadgedcontrols.BitmapCacheHelper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments.FragmentRequestList;

public class FragmentPagerAdapterRequests extends FragmentStatePagerAdapter {


    private BitmapCacheHelper mCacheHelper;
    private ArrayList<FragmentRequestList> mListFragment;
    private FragmentRequestList.FragmentRequestListAction mFragmentRequestListAction;

    public FragmentPagerAdapterRequests(@NonNull FragmentManager fm, int numberOfTabs, FragmentRequestList.FragmentRequestListAction action, BitmapCacheHelper cacheHelper) {
        super(fm);

        this.mFragmentRequestListAction = action;
        this.mCacheHelper = cacheHelper;

        mListFragment = new ArrayList<>();
        // The null placeholders make getCount equal numberOfTabs before any fragment exists; zero
        // or a negative count gives an empty pager.
        for (int i = 0; i < numberOfTabs; i++) {
            mListFragment.add(null);
        }
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Any position not yet asked for is still null here.
        if (mListFragment.get(position) == null) {
            FragmentRequestList list = FragmentRequestList.newInstance(position, mCacheHelper);
            list.setFragmentRequestListAction(mFragmentRequestListAction);
            mListFragment.set(position, list);
        }

        return mListFragment.get(position);
    }

    @Override
    public int getCount() {
        return mListFragment.size();
    }
}
