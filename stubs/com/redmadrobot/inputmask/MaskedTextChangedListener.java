// Stand-in for input-mask-android's MaskedTextChangedListener: formats what is typed into an EditText by a mask such as "+7 ([000]) [000]-[00]-[00]" ([0] a digit, [A] a letter, [_] a letter or digit; characters outside brackets are written as they are) and reports the result.
package com.redmadrobot.inputmask;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Arrays;

public class MaskedTextChangedListener implements TextWatcher {

    public static final Companion Companion = new Companion();

    public interface ValueListener {
        void onTextChanged(boolean maskFilled, String extractedValue, String formattedValue);
    }

    public static final class Companion {

        private Companion() {
        }

        public MaskedTextChangedListener installOn(EditText editText, String primaryFormat, ValueListener valueListener) {
            MaskedTextChangedListener listener = new MaskedTextChangedListener(primaryFormat, editText, valueListener);
            editText.addTextChangedListener(listener);
            return listener;
        }
    }

    private static final char DIGIT = '0';
    private static final char LETTER = 'A';
    private static final char ALPHANUMERIC = '_';

    /**
     * The mask as single slots: a slot character from inside brackets (a value slot), or a
     * literal from outside.
     */
    private final char[] mSlots;
    private final boolean[] mValueSlots;
    private final EditText mField;
    private final ValueListener mValueListener;
    private boolean mFormatting;

    public MaskedTextChangedListener(String format, EditText field, ValueListener valueListener) {
        mField = field;
        mValueListener = valueListener;

        char[] slots = new char[format.length()];
        boolean[] valueSlots = new boolean[format.length()];
        int count = 0;
        boolean inBrackets = false;
        for (char c : format.toCharArray()) {
            if (c == '[') {
                inBrackets = true;
            } else if (c == ']') {
                inBrackets = false;
            } else {
                slots[count] = c;
                valueSlots[count] = inBrackets;
                count++;
            }
        }
        mSlots = Arrays.copyOf(slots, count);
        mValueSlots = Arrays.copyOf(valueSlots, count);
    }

    /**
     * The mask with digit slots shown as 0, letter slots as a and other slots as _.
     */
    public String placeholder() {
        StringBuilder placeholder = new StringBuilder();
        for (int i = 0; i < mSlots.length; i++) {
            char slot = mSlots[i];
            if (!mValueSlots[i]) {
                placeholder.append(slot);
            } else if (slot == DIGIT) {
                placeholder.append('0');
            } else if (slot == LETTER) {
                placeholder.append('a');
            } else {
                placeholder.append('_');
            }
        }
        return placeholder.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Rewrites the text by the mask, puts the cursor at its end and reports whether every slot is
     * filled, the characters that went into slots, and the formatted text.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (mFormatting) {
            return;
        }
        String text = s.toString();
        StringBuilder formatted = new StringBuilder();
        StringBuilder extracted = new StringBuilder();
        int filledSlots = 0;
        int valueSlots = 0;
        int position = 0;

        for (int i = 0; i < mSlots.length; i++) {
            char slot = mSlots[i];
            if (!mValueSlots[i]) {
                // A literal is written only while typed characters remain, and a typed copy of it
                // is taken as the literal itself.
                if (position >= text.length()) {
                    continue;
                }
                if (text.charAt(position) == slot) {
                    position++;
                }
                formatted.append(slot);
                continue;
            }
            valueSlots++;
            while (position < text.length() && !fits(slot, text.charAt(position))) {
                position++;
            }
            if (position < text.length()) {
                formatted.append(text.charAt(position));
                extracted.append(text.charAt(position));
                filledSlots++;
                position++;
            }
        }

        String formattedValue = formatted.toString();
        if (!formattedValue.equals(text)) {
            mFormatting = true;
            s.replace(0, s.length(), formattedValue);
            mFormatting = false;
        }
        mField.setSelection(s.length());
        mValueListener.onTextChanged(filledSlots == valueSlots, extracted.toString(), formattedValue);
    }

    private static boolean fits(char slot, char c) {
        switch (slot) {
            case DIGIT:
                return Character.isDigit(c);
            case LETTER:
                return Character.isLetter(c);
            case ALPHANUMERIC:
                return Character.isLetterOrDigit(c);
            default:
                return false;
        }
    }
}
