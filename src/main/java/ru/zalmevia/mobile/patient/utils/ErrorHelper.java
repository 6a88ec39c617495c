/*
 * Turns request failures into log entries and short toasts, or into a message string for the
 * caller. For an HttpException the error body is read as text, parsed as JSON, and its "message"
 * field is shown or returned. Any failure along that path, and any non-HTTP error, falls back to
 * the no_internet string resource for toasts, or to null for getErrorMessage. The two handleError
 * overloads behave the same and differ only in the declared context type.
 */
package ru.zalmevia.mobile.patient.utils;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.R;

public final class ErrorHelper {

    private ErrorHelper() {
    }

    public static void handleError(Application context, Throwable t, String logTag) {
        if (t instanceof HttpException) {
            //информация об ошибке
            try {
                // A null response or error body ends up in the NullPointerException branch. A
                // missing "message" key makes getString throw JSONException, which also falls back
                // to no_internet.
                String stringResponse = ((HttpException) t).response().errorBody().string();
                JSONObject jsonObject = new JSONObject(stringResponse);
                Log.e(logTag, jsonObject.toString());
                Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
            } catch (JSONException | NullPointerException | IOException e)     {
                e.printStackTrace();
                Log.e(logTag, t.toString());
                Toast.makeText(context, R.string.no_internet, Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.e(logTag, t.toString());
            Toast.makeText(context, R.string.no_internet, Toast.LENGTH_SHORT).show();
        }
    }

    public static void handleError(Context context, Throwable t, String logTag) {
        if (t instanceof HttpException) {
            //информация об ошибке
            try {
                String stringResponse = ((HttpException) t).response().errorBody().string();
                JSONObject jsonObject = new JSONObject(stringResponse);
                Log.e(logTag, jsonObject.toString());
                Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
            } catch (JSONException | NullPointerException | IOException e)     {
                e.printStackTrace();
                Log.e(logTag, t.toString());
                Toast.makeText(context, R.string.no_internet, Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.e(logTag, t.toString());
            Toast.makeText(context, R.string.no_internet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the server's "message" text, or null when the throwable is not an HttpException or
     * its body cannot be read or parsed.
     */
    public static String getErrorMessage(Throwable t) {
        if (t instanceof HttpException) {
            //информация об ошибке
            try {
                String stringResponse = ((HttpException) t).response().errorBody().string();
                JSONObject jsonObject = new JSONObject(stringResponse);
                return jsonObject.getString("message");
            } catch (JSONException | NullPointerException | IOException e)     {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Reads a capitalised "Message" key from a JSON error string. If parsing fails or the key is
     * missing, the original string is returned unchanged.
     */
    public static String getErrorMessageOldApi(String errorMsg) {
        try {
            JSONObject jsonObject = new JSONObject(errorMsg);
            return jsonObject.getString("Message");
        } catch (JSONException | NullPointerException e)     {
            e.printStackTrace();
            return errorMsg;
        }
    }
}
