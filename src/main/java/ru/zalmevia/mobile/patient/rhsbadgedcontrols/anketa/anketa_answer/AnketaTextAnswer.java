/*
 * Shows one survey answer as an editable text field that can act as free text, a number or a date,
 * and reports the answer to the item listener when the field loses focus. Touches are caught at
 * container level in dispatchTouchEvent, which opens either the soft keyboard or a date picker
 * dialog. post() hides the keyboard and drops focusability, and the focus loss that follows runs
 * onFocus, which sends the value. The number and date flags copied in setData decide the styling
 * in setStyle and the value format in initAnswer and onFocus.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.anketa.anketa_answer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Calendar;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaSurveyModel;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSPickerDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;

public class AnketaTextAnswer extends AnketaAnswer {

    private EditText mEtAnswer;
    private boolean mIsNumber;
    private boolean mIsDate;
    private Calendar mCalendar;

    /**
     * Stops a second date dialog from opening: showDateDialog sets it to 1, and OK, Cancel and any
     * focus change put it back to 0.
     */
    private int mDialogCount = 0;

    public AnketaTextAnswer(Context context) {
        super(context);
        init(context);
    }

    public AnketaTextAnswer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AnketaTextAnswer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    /**
     * When true, dispatchTouchEvent ignores taps, so neither the keyboard nor the date dialog
     * opens.
     */
    private boolean mReadOnly = false;
    @Override
    public void post() {
        if(mEtAnswer != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mRoot.getWindowToken(), 0);
            mEtAnswer.setFocusable(false);
        }
    }

    @Override
    public void setData(AnketaSurveyModel questionModel, ViewGroup parentGroup) {
        // The flags are copied before the base setData runs, so they are already in place for
        // anything it triggers.
        mIsNumber = questionModel.Answer.isNumber;
        mIsDate = questionModel.Answer.isDate;
        super.setData(questionModel, parentGroup);
    }

    private View.OnFocusChangeListener onFocus = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            mDialogCount = 0;
            // Only focus loss reports a value; gaining focus just resets the dialog guard above.
            if(!hasFocus && mOnPSAnketaQuestionItemListener != null) {
                String value = "";
                if(mEtAnswer.getText() != null) {
                    if(!mIsDate) {
                        value = mEtAnswer.getText().toString();
                    } else {
                        // Dates are sent from mCalendar in the server pattern, not from the
                        // displayed text. For example, a date picked as 5 March 2020 at 14:30:00
                        // goes out as 2020-03-05T14:30:00. A cleared field sends an empty string
                        // even if mCalendar is still set.
                        value = mCalendar == null || mEtAnswer.getText().toString().isEmpty()
                                ? ""
                                : PSDateUtils.calendarToDateString(mCalendar, "yyyy-MM-dd'T'HH:mm:ss");
                    }
                }
                // Turning touch-mode focus off again means the next tap must pass through
                // dispatchTouchEvent to reopen editing.
                v.setFocusableInTouchMode(false);
                mOnPSAnketaQuestionItemListener
                        .OnRBClick(mAnketaQuestionModel.id, value, "");
            }
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(!mReadOnly) {
            // getHitRect gives the field's bounds in this container's coordinates, the same space
            // as the event's X and Y, so the check tells whether the touch landed on the field.
            Rect outRect = new Rect();
            mEtAnswer.getHitRect(outRect);

            if (outRect.contains((int) event.getX(), (int) event.getY())) {
                // Only the finger lift acts, so one tap opens the keyboard or dialog once rather
                // than on every move event.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mEtAnswer.setFocusableInTouchMode(true);
                    if (!mIsDate) {
                        mEtAnswer.requestFocus();
                        PSCommonUtils.showSoftInput((Activity) mContext, mEtAnswer);
                    } else {
                        showDateDialog();
                    }
                }
            }
        }
        // The event is still passed on, so the field and the other children handle the touch as
        // usual.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Back is caught before the input method sees it and is consumed, so it finishes editing
        // and sends the answer through post() instead of only closing the keyboard.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            post();
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    public void clearFields() {
        mEtAnswer.setText("");
        InputFilter[] filterArray = new InputFilter[1];
        // Resets the length limit to 1024 characters, replacing the 32-character limit that
        // setStyle puts on number answers.
        filterArray[0] = new InputFilter.LengthFilter(1024);
        mEtAnswer.setFilters(filterArray);
        mEtAnswer.setTextColor(getResources().getColor(R.color.anketaTextColor));
    }

    @Override
    public void setReadOnly(boolean state) {
        mReadOnly=state;
        if(mEtAnswer != null){
            mEtAnswer.setClickable(!state);
            mEtAnswer.setEnabled(!mReadOnly);
            // In read-only mode the focus listener is removed so that losing focus reports
            // nothing; it is attached again when editing is allowed.
            if(state) {
                mEtAnswer.setOnFocusChangeListener(null);
                mEtAnswer.setFocusable(false);
            } else {
                mEtAnswer.setOnFocusChangeListener(onFocus);
            }
        }
    }

    @Override
    protected void init(Context context) {
        mContext = context;
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated once; later calls only look up and wire the existing view.
        if (findViewById(R.id.etAnswer) == null) {
            vi.inflate(R.layout.view_anketa_answer_text, this, true);
        }
        mEtAnswer = (EditText) findViewById(R.id.etAnswer);
        mEtAnswer.setOnFocusChangeListener(onFocus);
        // Unlimited lines with horizontal scrolling off make long answers wrap onto new lines.
        mEtAnswer.setMaxLines(Integer.MAX_VALUE);
        mEtAnswer.setHorizontallyScrolling(false);
        // The field starts not focusable by touch; dispatchTouchEvent enables this on a tap.
        mEtAnswer.setFocusableInTouchMode(false);
    }

    @Override
    protected void initAnswer() {
        if (mEtAnswer != null) {
            // Boolean answers carry no text, so the field is hidden and emptied.
            if(mAnketaAnswerModel != null && !mAnketaAnswerModel.isBoolean) {
                mEtAnswer.setVisibility(View.VISIBLE);
                String value = mAnketaAnswerModel.value;
                if(mIsDate) {
                    // For dates, the raw server value is parsed into mCalendar, while the field
                    // shows the same value in a day, full month name and year form.
                    mCalendar = PSDateUtils.dateStringToCalendar(value, "yyyy-MM-dd'T'HH:mm:ss");
                    value = PSDateUtils.toStringFormat(mAnketaAnswerModel.value, "dd MMMM yyyy");
                }
                mEtAnswer.setText(value);
            } else {
                mEtAnswer.setVisibility(View.GONE);
                mEtAnswer.setText("");
            }
        }
    }

    @Override
    protected void setStyle() {
        if (mIsDate) {
            // Date answers take no typed input: with no cursor and TYPE_NULL the keyboard cannot
            // edit, so the value comes only from the dialog.
            mEtAnswer.setCursorVisible(false);
            mEtAnswer.setInputType(InputType.TYPE_NULL);
        } else {
            mEtAnswer.setOnEditorActionListener((v, actionId, event) -> {
                boolean handled = false;
                // IME_NULL covers the Enter key as well as Done; both end editing through post().
                if (EditorInfo.IME_ACTION_DONE == actionId
                        || actionId == EditorInfo.IME_NULL) {
                    post();
                    handled = true;
                }
                return handled;
            });
            if (mIsNumber) {
                // Number answers accept digits only, up to 32 characters.
                mEtAnswer.setInputType(InputType.TYPE_CLASS_NUMBER);
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(32);
                mEtAnswer.setFilters(filterArray);
            }
        }
    }

    private void showDateDialog() {
        // Works on a copy of the stored date, or on the current time when none is stored, so
        // picker changes that end in Cancel leave mCalendar untouched.
        Calendar c = Calendar.getInstance();
        if(mCalendar != null) {
            c.setTime(mCalendar.getTime());
        }
        if(mDialogCount == 0) {
            mDialogCount = 1;
            PSPickerDialog psDialog = new PSPickerDialog.Builder(mContext)
                    .withTitle(getResources().getString(R.string.primary_date_birthday_hint))
                    .addPicker(c, true, null, Long.valueOf(Calendar.getInstance().getTimeInMillis()), (picker, year, month, dayOfMonth) -> {
                        // Each picker change is written into the copy c; nothing is shown until
                        // OK.
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    })
                    .withOkButton(v -> {
                        // OK shows the date in full form, keeps c as the answer and calls post(),
                        // whose focus loss sends it in server format.
                        mEtAnswer.setText(PSDateUtils.calendarToStringFullMothsYears(c));
                        mCalendar = c;
                        post();
                        mDialogCount = 0;
                    })
                    .withCancelButton(v -> mDialogCount = 0)
                    .build();
            // However the dialog closes, the field ends up unfocusable again.
            psDialog.setOnDismissListener(dialog -> mEtAnswer.setFocusable(false));
            psDialog.show();
        }
    }

}
