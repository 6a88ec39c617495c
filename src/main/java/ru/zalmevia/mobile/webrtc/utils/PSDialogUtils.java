package ru.zalmevia.mobile.webrtc.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Class with useful things about dialog issues.
 **/
public class PSDialogUtils {

    /**
     * Utility class methods for display error returned
     * from server.
     *
     * @param context - A Context of the application package implementing
     *                this class.
     * @param msg     - An error message.
     */
    public static void doShowErrorFromResult(Context context, String msg) {
       // Null or empty messages show nothing. Messages under 15 characters use the short toast: 14
       // characters gives LENGTH_SHORT and 15 gives LENGTH_LONG.
       if(msg != null && context != null) {

            if (msg.length() > 0) {
                if (msg.length() < 15) {
                    Toast.makeText(context, msg,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, msg,
                            Toast.LENGTH_LONG).show();
                }

            }
        }
    }


}
