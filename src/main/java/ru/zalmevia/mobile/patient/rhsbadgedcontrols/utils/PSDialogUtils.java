/*
 * Shows an error text as a toast, choosing its duration by length.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils;

import android.content.Context;
import android.widget.Toast;

public class PSDialogUtils {

    public static void doShowErrorFromResult(Context context, String message) {
        // A null context, a null message or an empty message shows nothing.
        if (message != null && context != null && message.length() > 0) {
            // A 14-character text gets LENGTH_SHORT, while a 15-character one gets LENGTH_LONG.
            if (message.length() < 15) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
