/*
 * Base for the app's fragments: every pause stops the shared CifromedAPI preloader, and
 * isFragmentAttachedCorrectly reports whether the fragment is added and has both a context and an
 * activity.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments;

import androidx.fragment.app.Fragment;

import ru.zalmevia.mobile.patient.network.CifromedAPI;

public class FragmentBase extends Fragment {


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {

        CifromedAPI.getInstance(getContext());
        CifromedAPI.getPreloader().die();
        super.onPause();
    }


    public boolean isFragmentAttachedCorrectly()
    {
        return (isAdded() && getContext() != null && getActivity() != null);
    }


}
