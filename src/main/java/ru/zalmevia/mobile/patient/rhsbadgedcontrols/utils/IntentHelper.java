package ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links and shares doctor and clinic pages. A shared link ends in the doctor or clinic id,
 * the last path segment that DoctorProfileActivity and ClinicDoctorListActivity read from a deep
 * link.
 */
public class IntentHelper {

    private static final String SITE_URL = "https://www.medapp.example/";

    /**
     * A link without a scheme, such as "vk.com/name", is opened as http.
     */
    public static void openUrl(Context context, String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void shareDoctorProfile(Context context, long doctorId) {
        shareText(context, SITE_URL + "doctors/" + doctorId);
    }

    public static void shareClinic(Context context, String clinicId) {
        shareText(context, SITE_URL + "clinics/" + clinicId);
    }

    private static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
