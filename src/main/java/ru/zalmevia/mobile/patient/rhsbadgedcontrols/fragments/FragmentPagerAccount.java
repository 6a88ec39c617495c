/*
 * A single-field pager page that collects one of three values (a phone login, a code or a
 * password) and passes it to an OnSubmitListener when the next button is pressed or Enter is
 * released. The type given to newInstance decides in onViewCreated how the input field is set up.
 * For passwords, that type also drives four live hint rows that turn correct or incorrect as the
 * user types. The listener comes from newInstance, or else from the parent fragment or the
 * activity if either implements OnSubmitListener. clearFocus, clearFields and setError let the
 * host act on the field.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSEditText;

public class FragmentPagerAccount extends FragmentBase {

    private static final String ARG_TYPE = "type";
    private static final String ARG_BUTTON_TEXT = "button_text";

    /**
     * One of the Type constants; onViewCreated reloads it from the arguments, so it also holds
     * after recreation.
     */
    private int mType;
    private String mButtonText;
    private OnSubmitListener mListener;

    private PSEditText mDataEt;

    private LinearLayout mPasswordHints;
    private ImageView mLengthFrom6To32SymbolsIcon;
    private TextView mLengthFrom6To32SymbolsDot;
    private TextView mLengthFrom6To32Symbols;
    private ImageView mMinimum1UppercaseLetterIcon;
    private TextView mMinimum1UppercaseLetterDot;
    private TextView mMinimum1UppercaseLetter;
    private ImageView mMinimum1LowercaseLetterIcon;
    private TextView mMinimum1LowercaseLetterDot;
    private TextView mMinimum1LowercaseLetter;
    private ImageView mMinimum1DigitIcon;
    private TextView mMinimum1DigitDot;
    private TextView mMinimum1Digit;
    /**
     * Assigned only after the Enter-key listener is installed, which works because that listener
     * reads it on a key event, after onViewCreated has finished.
     */
    private Button mButtonNext;

    /**
     * Type and button text are also kept in the arguments Bundle so they survive recreation. The
     * listener exists only on the instance built here; a recreated instance takes it from its host.
     */
    public static FragmentPagerAccount newInstance(@Type int type, String buttonText, OnSubmitListener listener) {
        FragmentPagerAccount fragment = new FragmentPagerAccount();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putString(ARG_BUTTON_TEXT, buttonText);
        fragment.setArguments(args);
        fragment.mType = type;
        fragment.mButtonText = buttonText;
        fragment.mListener = listener;
        return fragment;
    }

    public interface OnSubmitListener {
        void onSubmit(String data);
        void onActionRepeat();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager_account, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Values in the arguments win; the fields set by newInstance are used only when a key is
        // missing.
        Bundle args = getArguments();
        if (args != null) {
            mType = args.getInt(ARG_TYPE, mType);
            mButtonText = args.getString(ARG_BUTTON_TEXT, mButtonText);
        }
        // A recreated fragment has no listener, so the parent fragment is tried before the
        // activity; if neither implements OnSubmitListener, button clicks do nothing.
        if (mListener == null) {
            if (getParentFragment() instanceof OnSubmitListener) {
                mListener = (OnSubmitListener) getParentFragment();
            } else if (getActivity() instanceof OnSubmitListener) {
                mListener = (OnSubmitListener) getActivity();
            }
        }

        mDataEt = v.findViewById(R.id.et_data);
        mPasswordHints = v.findViewById(R.id.password_hints);
        mLengthFrom6To32SymbolsIcon = v.findViewById(R.id.length_from_6_to_32_symbols_icon);
        mLengthFrom6To32SymbolsDot = v.findViewById(R.id.length_from_6_to_32_symbols_dot);
        mLengthFrom6To32Symbols = v.findViewById(R.id.length_from_6_to_32_symbols);
        mMinimum1UppercaseLetterIcon = v.findViewById(R.id.minimum_1_uppercase_letter_icon);
        mMinimum1UppercaseLetterDot = v.findViewById(R.id.minimum_1_uppercase_letter_dot);
        mMinimum1UppercaseLetter = v.findViewById(R.id.minimum_1_uppercase_letter);
        mMinimum1LowercaseLetterIcon = v.findViewById(R.id.minimum_1_lowercase_letter_icon);
        mMinimum1LowercaseLetterDot = v.findViewById(R.id.minimum_1_lowercase_letter_dot);
        mMinimum1LowercaseLetter = v.findViewById(R.id.minimum_1_lowercase_letter);
        mMinimum1DigitIcon = v.findViewById(R.id.minimum_1_digit_icon);
        mMinimum1DigitDot = v.findViewById(R.id.minimum_1_digit_dot);
        mMinimum1Digit = v.findViewById(R.id.minimum_1_digit);

        mDataEt.setOnPSEditTextListener(new PSEditText.OnPSEditTextListener() {
            @Override
            public void OnKey(int keyCode, KeyEvent event) {
                // enter key event check
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    // Acting only on ACTION_UP submits once per Enter press, not on both the down
                    // and the up event.
                    mButtonNext.callOnClick();
                }
            }
        });
        // set up EditText listeners based on provided type
        switch (mType) {
            // LOGIN also gets a phone mask, which is why the click handler reads the unmasked
            // value for that type rather than the raw text.
            case Type.CODE:
                mDataEt.setCodeInput();
                break;
            case Type.LOGIN:
                mDataEt.setSignUpInput();
                mDataEt.setUpPhoneMask();
                break;
            case Type.PASSWORD:
                // Only the password type shows the hint rows; for the other types they stay in
                // their layout state.
                mPasswordHints.setVisibility(View.VISIBLE);
                mDataEt.addTextWatcher(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Any edit removes a previously shown error, so it does not linger while
                        // the user retypes.
                        mDataEt.hideErrorText();
                        if (editable.length() > 0) {
                            // Every rule is evaluated again on each change. For example, "abc1"
                            // has length 4, so the length row and the uppercase row show
                            // incorrect, while the lowercase and digit rows show correct.
                            updatePasswordHint(mLengthFrom6To32SymbolsIcon, mLengthFrom6To32SymbolsDot, mLengthFrom6To32Symbols, editable.length() < 6 || editable.length() > 32);
                            updatePasswordHint(mMinimum1UppercaseLetterIcon, mMinimum1UppercaseLetterDot, mMinimum1UppercaseLetter, !isAtLeastOneUpperCase(editable.toString()));
                            updatePasswordHint(mMinimum1LowercaseLetterIcon, mMinimum1LowercaseLetterDot, mMinimum1LowercaseLetter, !isAtLeastOneLowerCase(editable.toString()));
                            updatePasswordHint(mMinimum1DigitIcon, mMinimum1DigitDot, mMinimum1Digit, !isAtLeastOneDigit(editable.toString()));
                        } else {
                            // An emptied field resets all four rows to the neutral dot state
                            // instead of showing four errors.
                            setDefaultHint(mLengthFrom6To32SymbolsIcon, mLengthFrom6To32SymbolsDot, mLengthFrom6To32Symbols);
                            setDefaultHint(mMinimum1UppercaseLetterIcon, mMinimum1UppercaseLetterDot, mMinimum1UppercaseLetter);
                            setDefaultHint(mMinimum1LowercaseLetterIcon, mMinimum1LowercaseLetterDot, mMinimum1LowercaseLetter);
                            setDefaultHint(mMinimum1DigitIcon, mMinimum1DigitDot, mMinimum1Digit);
                        }
                    }
                });
                break;
        }
        mDataEt.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mButtonNext = v.findViewById(R.id.button_account_next);
        mButtonNext.setText(mButtonText);
        mButtonNext.setOnClickListener(view -> {
            // Without a listener, the click is ignored.
            if (mListener == null) return;
            // LOGIN submits the unmasked phone value; CODE and PASSWORD submit the text as typed.
            if (mType == Type.LOGIN) {
                mListener.onSubmit(mDataEt.getUnmaskedPhoneValue());
            } else {
                mListener.onSubmit(mDataEt.getText());
            }
        });
    }

    /**
     * Both branches show the icon and hide the dot; only the drawable and the text color depend on
     * error. getContext must be non-null here, so this runs only while the fragment is attached.
     */
    private void updatePasswordHint(ImageView passwordHintIcon,TextView passwordHintDot, TextView passwordHintText, boolean error) {
        if (error) {
            passwordHintIcon.setVisibility(View.VISIBLE);
            passwordHintIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_password_hint_incorrect));
            passwordHintDot.setVisibility(View.GONE);
            passwordHintText.setTextColor(ContextCompat.getColor(getContext(), R.color.hint_error_color));
        } else {
            passwordHintIcon.setVisibility(View.VISIBLE);
            passwordHintIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_password_hint_correct));
            passwordHintDot.setVisibility(View.GONE);
            passwordHintText.setTextColor(ContextCompat.getColor(getContext(), R.color.change_password_hint_correct_color));
        }
    }

    /**
     * The neutral state before any input: the dot replaces the icon, and the text returns to its
     * default color.
     */
    private void setDefaultHint(ImageView passwordHintIcon,TextView passwordHintDot, TextView passwordHintText) {
        passwordHintIcon.setVisibility(View.GONE);
        passwordHintDot.setVisibility(View.VISIBLE);
        passwordHintText.setTextColor(ContextCompat.getColor(getContext(), R.color.main_blue_color_2));
    }
    /**
     * Returns on the first match, so an empty string gives false; Character.isUpperCase accepts
     * any Unicode uppercase letter, not only A to Z.
     */
    private boolean isAtLeastOneUpperCase(String input) {
        for (int i = 0; i < input.length(); i++) {
            if (Character.isUpperCase(input.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as the uppercase check, using Character.isLowerCase, which also accepts non-Latin
     * lowercase letters.
     */
    private boolean isAtLeastOneLowerCase(String input) {
        for (int i = 0; i < input.length(); i++) {
            if (Character.isLowerCase(input.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Character.isDigit accepts any Unicode decimal digit, not only 0 to 9, so such characters
     * also satisfy this rule.
     */
    private boolean isAtLeastOneDigit(String input) {
        for (int i = 0; i < input.length(); i++) {
            if (Character.isDigit(input.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing if the view has not been created yet.
     */
    public void clearFocus() {
        if (mDataEt != null) mDataEt.hideCursor();
    }

    public void clearFields() {
        // Setting an empty string also triggers the password watcher, which resets the hint rows
        // to their neutral state.
        if (mDataEt != null) mDataEt.setText("");
    }

    public void setError(String error) {
        // Unlike the two methods above, this has no null check, so it may be called only after
        // onViewCreated.
        mDataEt.setErrorText(error);
    }

    /**
     * The IntDef lets lint restrict the type to these three values; any other value matches no
     * case in onViewCreated and leaves the field unconfigured.
     */
    @IntDef({Type.LOGIN, Type.CODE, Type.PASSWORD})
    public @interface Type {
        int LOGIN = 21;
        int CODE = 42;
        int PASSWORD = 63;
    }
}
