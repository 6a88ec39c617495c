/*
 * Supplies an RHSJavaApi for a given Activity.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.interfaces;

import android.app.Activity;

import ru.zalmevia.mobile.patient.api.RHSJavaApi;

public interface RHSApiProvider {
    RHSJavaApi getApi(Activity activity);
}
