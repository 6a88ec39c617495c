package ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableStringBuilder;

import java.lang.reflect.Field;
import java.util.HashMap;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.TypefaceSpan2;

/**
 * App fonts loaded from the assets. setDefaultFont replaces the system typeface of the same name
 * (SERIF, SANS_SERIF, DEFAULT, MONOSPACE, DEFAULT_BOLD). Names without a system typeface, such as
 * ROUBLE, are only kept here.
 */
public class PSFontUtils {

    private static final HashMap<String, Typeface> sFonts = new HashMap<>();

    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        sFonts.put(staticTypefaceFieldName, typeface);
        try {
            Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            staticField.set(null, typeface);
        } catch (NoSuchFieldException e) {
            // Not a system typeface: the font is only kept in sFonts.
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws every rouble symbol (R.string.rouble_symbol) of the text with the ROUBLE font.
     */
    public static SpannableStringBuilder setRoubleSymbol(Context context, String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        String rouble = context.getString(R.string.rouble_symbol);
        int index = text.indexOf(rouble);
        while (index >= 0) {
            builder.setSpan(new TypefaceSpan2(sFonts.get("ROUBLE")), index, index + rouble.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = text.indexOf(rouble, index + rouble.length());
        }
        return builder;
    }
}
