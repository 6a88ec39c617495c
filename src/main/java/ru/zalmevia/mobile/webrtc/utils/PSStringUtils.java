package ru.zalmevia.mobile.webrtc.utils;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * String helpers for names and text layout.
 */
public class PSStringUtils {

    /**
     * Last name followed by the initials, e.g. "Ivanov I. P.". Empty or null parts are left out.
     */
    public static String getShortFio(String firstName, String middleName, String lastName) {
        StringBuilder fio = new StringBuilder();
        if (lastName != null && !lastName.isEmpty()) {
            fio.append(lastName);
        }
        if (firstName != null && !firstName.isEmpty()) {
            fio.append(' ').append(firstName.charAt(0)).append('.');
        }
        if (middleName != null && !middleName.isEmpty()) {
            fio.append(' ').append(middleName.charAt(0)).append('.');
        }
        return fio.toString().trim();
    }

    /**
     * Width in pixels of the text drawn at textSize pixels with the typeface.
     */
    public static float getTextWidth(String text, int textSize, Typeface typeface) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        return paint.measureText(text);
    }

    /**
     * Upper-cases the first letter of the text, or of every word when eachWord is true. The other
     * letters are kept as they are.
     */
    public static String setInitCap(String text, boolean eachWord) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        if (!eachWord) {
            return text.substring(0, 1).toUpperCase() + text.substring(1);
        }
        StringBuilder result = new StringBuilder(text.length());
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            result.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return result.toString();
    }
}
