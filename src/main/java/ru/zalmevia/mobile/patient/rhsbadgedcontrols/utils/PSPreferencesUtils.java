package ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSPreferences;

/**
 * Reading and writing the default SharedPreferences. The single values go through the helpers of
 * PSPreferences; string lists are kept as string sets, so their order is not kept.
 */
public class PSPreferencesUtils extends PSPreferences {

    public static void setValue(Context context, String sKey, List<String> sData) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet(sKey, new HashSet<>(sData))
                .commit();
    }

    public static ArrayList<String> getStringSet(Context context, String sKey, ArrayList<String> sDefVal) {
        Set<String> values = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(sKey, null);
        return values == null ? sDefVal : new ArrayList<>(values);
    }
}
