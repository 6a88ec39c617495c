package ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils;

import android.util.Patterns;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * String helpers of the patient app. getShortFio, getTextWidth and setInitCap(String, boolean)
 * come from the webrtc PSStringUtils.
 */
public class PSStringUtils extends ru.zalmevia.mobile.webrtc.utils.PSStringUtils {

    private static final String ROUBLE = "\u20BD";

    public static String setInitCap(String text) {
        return setInitCap(text, false);
    }

    /**
     * Last name, first name and middle name, e.g. "Ivanov Ivan Petrovich". Empty or null parts are
     * left out.
     */
    public static String getFullFio(String firstName, String middleName, String lastName) {
        StringBuilder fio = new StringBuilder();
        for (String part : new String[]{lastName, firstName, middleName}) {
            if (part != null && !part.isEmpty()) {
                fio.append(part).append(' ');
            }
        }
        return fio.toString().trim();
    }

    public static String getEllipsis() {
        return "\u2026";
    }

    /**
     * Removes the line breaks at the start and at the end of the text.
     */
    public static String trimN(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("^[\\r\\n]+|[\\r\\n]+$", "");
    }

    /**
     * For example, 1500 gives "1500 ₽". A null price gives an empty string.
     */
    public static String buildPrice(Long price) {
        if (price == null) {
            return "";
        }
        return price + " " + ROUBLE;
    }

    /**
     * Thousands are separated by spaces, e.g. 1500 gives "1 500 ₽". A null price gives an empty
     * string.
     */
    public static String buildPriceWithSpace(Long price) {
        if (price == null) {
            return "";
        }
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        return new DecimalFormat("#,##0", symbols).format(price) + " " + ROUBLE;
    }

    public static boolean isEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * An eleven-digit number is shown as "+7 (900) 123-45-67". Any other number is returned as it
     * is.
     */
    public static String setPhoneNumberMask(String phoneNumber) {
        String digits = phoneNumber.replaceAll("\\D", "");
        if (digits.length() != 11) {
            return phoneNumber;
        }
        return String.format("+%s (%s) %s-%s-%s", digits.substring(0, 1), digits.substring(1, 4),
                digits.substring(4, 7), digits.substring(7, 9), digits.substring(9, 11));
    }

    /**
     * Keeps only the plus sign and the digits, e.g. "+7 (900) 123-45-67" gives "+79001234567".
     */
    public static String transformPhoneNumber(String phoneNumber) {
        return phoneNumber.replaceAll("[^+\\d]", "");
    }
}
