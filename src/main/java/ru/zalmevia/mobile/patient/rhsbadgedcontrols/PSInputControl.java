package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zalmevia.mobile.patient.R;

/**
 * Labelled text input: a label above an EditText, an underline and an error line below it. The
 * error line is shown by showError and hidden again as soon as the text changes.
 */
public class PSInputControl extends LinearLayout {

    private TextView mLabel;
    private EditText mEditText;
    private View mUnderline;
    private TextView mError;
    private int mHeaderTextColor;
    private boolean mIsDialogMode = false;

    public PSInputControl(Context context) {
        super(context);
        init(context);
    }

    public PSInputControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PSInputControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.layout_margin_medium);
        float smallTextSize = getResources().getDimension(R.dimen.input_control_text_small);
        mHeaderTextColor = ContextCompat.getColor(context, R.color.bottomSheetItemTextColor);

        mLabel = new TextView(context);
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        mLabel.setTextColor(mHeaderTextColor);
        mLabel.setPadding(padding, padding, padding, 0);
        mLabel.setVisibility(GONE);
        addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mEditText = new EditText(context);
        mEditText.setBackground(null);
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.input_control_text_large));
        mEditText.setTextColor(ContextCompat.getColor(context, R.color.pickerDialogTextColor));
        mEditText.setPadding(padding, padding / 2, padding, padding / 2);
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mUnderline = new View(context);
        mUnderline.setBackgroundColor(Color.LTGRAY);
        addView(mUnderline, new LayoutParams(LayoutParams.MATCH_PARENT,
                Math.max(1, Math.round(getResources().getDisplayMetrics().density))));

        mError = new TextView(context);
        mError.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        mError.setTextColor(ContextCompat.getColor(context, R.color.errorRed));
        mError.setPadding(padding, padding / 4, padding, 0);
        mError.setVisibility(GONE);
        addView(mError, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                hideError();
            }
        });
    }

    /**
     * An empty or null label hides the label line.
     */
    public void setLabelText(String text) {
        mLabel.setText(text);
        mLabel.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    public void setHeaderTextColor(int color) {
        mHeaderTextColor = color;
        mLabel.setTextColor(color);
    }

    public void setPlaceholderText(String text) {
        mEditText.setHint(text);
    }

    public void setText(String text) {
        mEditText.setText(text);
    }

    /**
     * Never null; an empty field gives "".
     */
    public String getText() {
        return mEditText.getText().toString();
    }

    public void clear() {
        mEditText.setText("");
    }

    public EditText getEditTextInput() {
        return mEditText;
    }

    public void setErrorText(String text) {
        mError.setText(text);
    }

    /**
     * Shows the error line and colours the label and the underline red until the text changes.
     */
    public void showError() {
        int errorColor = ContextCompat.getColor(getContext(), R.color.errorRed);
        mError.setVisibility(VISIBLE);
        mLabel.setTextColor(errorColor);
        mUnderline.setBackgroundColor(errorColor);
    }

    private void hideError() {
        mError.setVisibility(GONE);
        mLabel.setTextColor(mHeaderTextColor);
        mUnderline.setBackgroundColor(Color.LTGRAY);
    }

    public void setInputType(int type) {
        mEditText.setInputType(type);
    }

    public void setImeOptions(int imeOptions) {
        mEditText.setImeOptions(imeOptions);
    }

    public void setImeActionListener(TextView.OnEditorActionListener listener) {
        mEditText.setOnEditorActionListener(listener);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        mEditText.addTextChangedListener(watcher);
    }

    public void setMaxLenght(int maxLength) {
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * A read-only field shows its text but takes no focus, so it cannot be edited.
     */
    public void setReadOnly(boolean readOnly) {
        mEditText.setFocusable(!readOnly);
        mEditText.setFocusableInTouchMode(!readOnly);
        mEditText.setCursorVisible(!readOnly);
    }

    /**
     * The field becomes a button: it takes no focus, and a tap on it goes to the control's own
     * OnClickListener.
     */
    public void setLayoutClickable() {
        mEditText.setFocusable(false);
        mEditText.setFocusableInTouchMode(false);
        mEditText.setCursorVisible(false);
        mEditText.setOnClickListener(v -> performClick());
    }

    /**
     * Moves the focus into the field, puts the cursor at the end and opens the keyboard.
     */
    public void focus() {
        mEditText.requestFocus();
        mEditText.setSelection(mEditText.getText().length());
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * In a dialog the field has no underline.
     */
    public void setDialogMode(boolean isDialogMode) {
        mIsDialogMode = isDialogMode;
        mUnderline.setVisibility(isDialogMode ? GONE : mEditText.getVisibility());
    }

    /**
     * Hides or shows the text field with its underline; the label stays.
     */
    public void setTextInputVisible(boolean visible) {
        mEditText.setVisibility(visible ? VISIBLE : GONE);
        mUnderline.setVisibility(visible && !mIsDialogMode ? VISIBLE : GONE);
    }

    /**
     * Multi-line text that starts at the top, for the body of a request.
     */
    public void setRequestStyle() {
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mEditText.setGravity(Gravity.TOP | Gravity.START);
        mEditText.setMinLines(3);
    }

    /**
     * The underline is inset to the text instead of spanning the whole control.
     */
    public void setUnderlineShort() {
        int padding = getResources().getDimensionPixelSize(R.dimen.layout_margin_medium);
        LayoutParams lp = (LayoutParams) mUnderline.getLayoutParams();
        lp.setMargins(padding, 0, padding, 0);
        lp.setMarginStart(padding);
        lp.setMarginEnd(padding);
        mUnderline.setLayoutParams(lp);
    }
}
