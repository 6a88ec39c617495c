/*
 * A composite input field: an EditText with a left icon, a show/hide password button and an error
 * line underneath. initComponent inflates the layout and attaches the key and text listeners. The
 * set...Input methods then adjust input type, hint and icon, and showEye(true) adds asterisk
 * masking that the eye button toggles. Phone entry runs through an input-mask listener that keeps
 * the unmasked number for getUnmaskedPhoneValue. The children's saved state is nested inside this
 * view's own state instead of being stored by id in the shared container.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.redmadrobot.inputmask.MaskedTextChangedListener;

import ru.zalmevia.mobile.patient.R;

public class PSEditText extends LinearLayout {

    private EditText            mEditText;
    private TextView            mTextViewError;
    private LinearLayout        mLayoutError;
    private PSButtonEye         mEye;
    private ImageView           mIconLeft;
    private OnPSEditTextListener mOnPSEditTextListener;

    /**
     * Null until the phone mask reports a change. After that it holds "+7" followed by the digits
     * extracted by the mask.
     */
    private String mUnmaskedPhoneValue;

    /**
     * Receives every key event from the inner field. The handler always returns false, so the
     * field still handles the key normally.
     */
    public interface OnPSEditTextListener {
        void OnKey(int keyCode, KeyEvent keyEvent);
    }

    public void setOnPSEditTextListener(OnPSEditTextListener listener) {
        mOnPSEditTextListener = listener;
    }

    /**
     * Only the listed characters are accepted, and the mask groups the digits. For example, typing
     * 9123456789 shows "+7 (912) 345-67-89" and stores "+79123456789". The hint becomes the mask's
     * placeholder.
     */
    public void setUpPhoneMask() {
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        mEditText.setKeyListener(DigitsKeyListener.getInstance("1234567890+-() "));
        MaskedTextChangedListener phoneMaskListener = MaskedTextChangedListener.Companion.installOn(
                mEditText,
                "+7 ([000]) [000]-[00]-[00]",
                (maskFilled, extractedValue, formattedValue) -> mUnmaskedPhoneValue = "+7" + extractedValue
        );
        mEditText.setHint(phoneMaskListener.placeholder());
    }

    public PSEditText(Context context) {
        super(context);
        initComponent(context);
    }

    public PSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent(context);
    }

    public PSEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponent(context);
    }

    /**
     * The call order matters. showEye(false) sets plain text input and a serif typeface, and the
     * monospace typeface set afterwards is what an empty field shows.
     */
    private void initComponent(Context context) {
        addView(inflate(context, R.layout.view_psedittext, null));
        mIconLeft = (ImageView)findViewById(R.id.ivIconStart);
        mEditText = (EditText) findViewById(R.id.editPSEditText);
        mEye = (PSButtonEye) findViewById(R.id.buttonEye);
        mLayoutError = (LinearLayout) findViewById(R.id.llError);
        mTextViewError = (TextView) findViewById(R.id.tvError);
        showEye(false);
        mEditText.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (mOnPSEditTextListener!=null)
                    mOnPSEditTextListener.OnKey(keyCode, event);
                return false;
            }
        });

        mEditText.setTypeface(Typeface.MONOSPACE);

        // An empty field, where the hint is visible, uses monospace. Any text switches it to
        // serif.
        mEditText.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {
                if (mEditText.length() > 0) {
                    mEditText.setTypeface(Typeface.SERIF);
                } else {
                    mEditText.setTypeface(Typeface.MONOSPACE);
                }
            }
        });

    }

    public void hideCursor() {
        mEditText.clearFocus();
        mEditText.setCursorVisible(false);
    }

    /**
     * Shows each character as '*' but keeps the real length, so cursor positions still match the
     * actual text.
     */
    public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }

        private class PasswordCharSequence implements CharSequence {
            private CharSequence mSource;

            public PasswordCharSequence(CharSequence source) {
                mSource = source;
            }

            public char charAt(int index) {
                return '*';
            }

            public int length() {
                return mSource.length();
            }

            /**
             * Returns the real characters of the range, not asterisks.
             */
            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end);
            }
        }
    }

    /**
     * With the eye open the text shows as typed, otherwise it is masked. The cursor then moves to
     * the end of the text.
     */
    private void updateState() {
        if (mEye.IsShowPassword()) {
            mEditText.setTransformationMethod(null);
        } else {
            mEditText.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        }
        mEditText.setSelection(mEditText.getText().length());
    }

    /**
     * With true, masking follows the eye's current state, the eye shows only while the field has
     * text, and each eye click reapplies the masking; each call adds one more text watcher. With
     * false, the eye is hidden and the field becomes plain text input with a serif typeface.
     */
    public void showEye(boolean show) {
        if (show) {
            updateState();
            mEditText.addTextChangedListener(new TextWatcher() {

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                public void afterTextChanged(Editable s) {
                    if (mEditText.length() > 0) {
                        mEye.setVisibility(View.VISIBLE);
                    } else {
                        mEye.setVisibility(View.GONE);
                    }
                }
            });
            mEye.setOnPSButtonEyeClickListener(new PSButtonEye.OnPSButtonEyeClickListener() {
                @Override
                public void OnClicked(boolean isShow) {
                    updateState();
                }
            });
        } else {
            mEye.setVisibility(GONE);
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            mEditText.setTypeface(Typeface.SERIF);
        }
    }

    /**
     * Also turns the message red. showPasswordRequirements sets no colour, so after an error the
     * requirements text stays red.
     */
    public void setErrorText(String text) {
        mTextViewError.setText(text);
        mTextViewError.setTextColor(getResources().getColor(R.color.colorErrorRed));
        mLayoutError.setVisibility(VISIBLE);
    }

    public void hideErrorText() {
        mLayoutError.setVisibility(GONE);
    }

    public void showPasswordRequirements() {
        mTextViewError.setText(getResources().getString(R.string.password_requirements));
        mLayoutError.setVisibility(VISIBLE);
    }

    public void setPasswordInputWithRequirements() {
        showEye(true);
        mEditText.setHint(R.string.hint_input_password_redesign);
        showPasswordRequirements();
    }

    public void setPasswordInput() {
        showEye(true);
        mEditText.setHint(R.string.hint_input_password_redesign);
    }

    public void setSignUpInput() {
        mIconLeft.setImageResource(R.drawable.ic_avatar_reg);
    }

    /**
     * For a phone login only the hint changes and the input type stays as it was. Otherwise
     * email-address text input is set.
     */
    public void setLoginInput(boolean isPhone) {
        mIconLeft.setImageResource(R.drawable.ic_avatar_reg);
        if (isPhone) {
            mEditText.setHint(R.string.hint_input_phone_redesign);
        } else {
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            mEditText.setHint(R.string.hint_input_email_phone_redesign);
        }
    }

    public void setCodeInput() {
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        mEditText.setTypeface(Typeface.SERIF);
        mEditText.setHint(R.string.hint_input_code_redesign);
        mIconLeft.setImageResource(R.drawable.ic_message);
    }

    public void addTextWatcher(TextWatcher textWatcher) {
        mEditText.addTextChangedListener(textWatcher);
    }

    public void setText(String text) {
        mEditText.setText(text);
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    public String getUnmaskedPhoneValue() {
        return mUnmaskedPhoneValue;
    }


    /**
     * Carries the children's state, keyed by their view ids, inside this view's own saved state.
     */
    static class SavedState extends BaseSavedState {

        SparseArray childrenStates;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * The class loader is passed on so the stored Parcelables can be recreated.
         */
        private SavedState(Parcel in, ClassLoader classLoader) {
            super(in);
            childrenStates = in.readSparseArray(classLoader);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeSparseArray(childrenStates);
        }

        public static final ClassLoaderCreator<SavedState> CREATOR =
                new ClassLoaderCreator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel source, ClassLoader loader) {
                        return new SavedState(source, loader);
                    }
                    @Override
                    public SavedState createFromParcel(Parcel source) {
                        return createFromParcel(source, null);
                    }
                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

    }

    /**
     * Each child writes into this private SparseArray. This way several PSEditText views on one
     * screen, whose inner views share ids from the same layout, do not overwrite each other's
     * state.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.childrenStates = new SparseArray();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).saveHierarchyState(ss.childrenStates);
        }
        return ss;
    }

    /**
     * The state must come from onSaveInstanceState above; any other Parcelable fails the cast.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).restoreHierarchyState(ss.childrenStates);
        }
    }

    /**
     * Freezing only this view keeps the default pass from saving the children into the shared
     * container. Their state travels in SavedState instead.
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    /**
     * Likewise restores only this view. The children are restored from SavedState in
     * onRestoreInstanceState.
     */
    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }
}
