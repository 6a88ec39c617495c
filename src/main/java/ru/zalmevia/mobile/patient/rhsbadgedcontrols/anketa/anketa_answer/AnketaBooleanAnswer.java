/*
 * Yes/No answer widget with an optional comment field for one questionnaire question. initAnswer
 * restores the radio choice and comment from the answer model. Checking a button writes "true" or
 * "false" back into the model, shows the comment field only for yes, and reports through the item
 * listener. The comment field gains focus only through a tap handled in dispatchTouchEvent, and
 * post hides the keyboard and makes the field unfocusable, which drops focus so onFocus reports
 * the comment. initAnswer reads mReadOnly, so read-only display depends on setReadOnly having been
 * called before setData.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.anketa.anketa_answer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;

public class AnketaBooleanAnswer extends AnketaAnswer {

    private RadioGroup mRgAnswer;
    private RadioButton mRbNo;
    private RadioButton mRbYes;
    private EditText mEtComment;
    private View mSeparatorComment;

    private boolean             mReadOnly = false;

    /**
     * init runs twice. The first call comes from AnketaAnswer's constructor, before this class's
     * field initializers run, while onFocus and the checked listener are still null. The second
     * call here attaches the real focus listener, and the rgAnswer check keeps it from inflating
     * again.
     */
    public AnketaBooleanAnswer(Context context) {
        super(context);
        init(context);
    }

    public AnketaBooleanAnswer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AnketaBooleanAnswer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * When the comment field loses focus, sends the question id, whether yes is checked and the
     * current text. Resetting focusable-in-touch-mode means the next tap must go through
     * dispatchTouchEvent again to regain focus.
     */
    private View.OnFocusChangeListener onFocus = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                if (mOnPSAnketaQuestionItemListener != null) {
                    String comment = "";
                    if ( mEtComment.getText() != null ) {
                        comment = mEtComment.getText().toString();
                    }
                    boolean checked = true;
                    if ( mRbYes != null ) {
                        checked = mRbYes.isChecked();
                    }
                    view.setFocusableInTouchMode(false);
                    mOnPSAnketaQuestionItemListener.OnRBClick(mAnketaQuestionModel.id, String.valueOf(checked), comment);

                }
            }
        }
    };

    /**
     * Needs mRoot from setData, whose window token is used to hide the keyboard. Making the field
     * unfocusable drops its focus, which triggers onFocus and so reports the comment.
     */
    public void post() {
        if (mEtComment != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mRoot.getWindowToken(), 0);
            mEtComment.setFocusable(false);
        }
    }

    /**
     * In read-only mode the comment field is disabled and its focus listener removed, so no
     * comment report fires. Switching back reattaches onFocus and leaves focusing to the tap
     * handling.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
        if (mRbYes != null) {
            mRbYes.setClickable(!mReadOnly);
        }
        if (mRbNo != null) {
            mRbNo.setClickable(!mReadOnly);
        }
        if (mEtComment != null) {
            mEtComment.setClickable(!mReadOnly);
            mEtComment.setEnabled(!mReadOnly);
            if (!mReadOnly) {
                mEtComment.setOnFocusChangeListener(onFocus);
            } else {
                mEtComment.setOnFocusChangeListener(null);
                mEtComment.setFocusable(false);
            }
        }
    }

    @Override
    public void clearFields() {
        mEtComment.setText("");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!mReadOnly) {
            Rect outRect = new Rect();
            mEtComment.getHitRect(outRect);
            if (outRect.contains((int) ev.getX(), (int) ev.getY())) {
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    mEtComment.setFocusableInTouchMode(true);
                    mEtComment.requestFocus();
                    PSCommonUtils.showSoftInput((Activity) mContext, mEtComment);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            post();
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    protected void init(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated once; later calls only look up and wire the existing views.
        if (findViewById(R.id.rgAnswer) == null) {
            inflater.inflate(R.layout.view_anketa_answer_boolean, this, true);
        }

        mRbNo = (RadioButton) findViewById(R.id.rbNo);
        mRbNo.setChecked(false);

        mRbYes = (RadioButton) findViewById(R.id.rbYes);
        mRbYes.setChecked(false);

        mEtComment = (EditText) findViewById(R.id.etComment);
        mEtComment.setHorizontallyScrolling(false);
        mEtComment.setMaxLines(Integer.MAX_VALUE);
        mEtComment.setFocusableInTouchMode(false);
        mEtComment.setOnFocusChangeListener(onFocus);
        mEtComment.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            // Done, or 0 (IME_NULL, as sent for a plain Enter key), finishes editing through post.
            if ((EditorInfo.IME_ACTION_DONE == actionId) || (actionId == 0)) {
                handled = true;
                post();
            }
            return handled;
        });

        mSeparatorComment = findViewById(R.id.vSeparatorComment);
        mRgAnswer = (RadioGroup) findViewById(R.id.rgAnswer);
    }

    @Override
    protected void setStyle() {
        mRgAnswer.setVisibility(VISIBLE);
    }

    @Override
    protected void initAnswer() {
        mRgAnswer.clearCheck();

        if (mRbNo != null && mRbYes != null) {
            if (mAnketaAnswerModel.isBoolean) {
                // The listeners are detached while the saved choice is restored, so these
                // setChecked calls neither write back into the model nor notify. They are
                // reattached once the state is set.
                mRbYes.setOnCheckedChangeListener(null);
                mRbNo.setOnCheckedChangeListener(null);
                if (!mAnketaAnswerModel.value.isEmpty()) {
                    if (!mReadOnly) {
                        // Boolean.valueOf is true only for "true" in any case, and any other
                        // non-empty value selects no. In read-only mode only the chosen button
                        // stays visible, so "false" checks no and hides yes.
                        boolean checked = Boolean.valueOf(mAnketaAnswerModel.value);
                        mRbYes.setChecked(checked);
                        mRbNo.setChecked(!checked);
                    } else {
                        if (Boolean.valueOf(mAnketaAnswerModel.value)) {
                            mRbYes.setChecked(true);
                            mRbNo.setVisibility(GONE);
                        } else {
                            mRbNo.setChecked(true);
                            mRbYes.setVisibility(GONE);
                        }
                    }
                } else {
                    mRbYes.setChecked(false);
                    mRbNo.setChecked(false);
                }

                mRbYes.setOnCheckedChangeListener(onCheckedChangeListener);
                mRbNo.setOnCheckedChangeListener(onCheckedChangeListener);
            } else {
                mRbYes.setChecked(false);
                mRbNo.setChecked(false);
            }
        }

        if (mEtComment != null) {
            // The comment field shows only for a question with hasComment whose boolean answer is
            // yes. Read-only mode also hides it when the saved comment is empty, and every other
            // case hides it and clears its text.
            if (mAnketaQuestionModel != null && mAnketaQuestionModel.hasComment && mAnketaAnswerModel.isBoolean && Boolean.valueOf(mAnketaAnswerModel.value)) {
                if (mReadOnly && mAnketaAnswerModel.comment.equals("")) {
                    mEtComment.setVisibility(View.GONE);
                    mSeparatorComment.setVisibility(View.GONE);
                } else {
                    mEtComment.setVisibility(View.VISIBLE);
                    mSeparatorComment.setVisibility(View.VISIBLE);
                    mEtComment.setText(mAnketaAnswerModel.comment);
                }
            } else {
                mEtComment.setVisibility(View.GONE);
                mSeparatorComment.setVisibility(View.GONE);
                mEtComment.setText("");
            }
        }
    }

    private void doShowComment(boolean show) {
        if(mAnketaQuestionModel != null && mEtComment != null && mAnketaQuestionModel.hasComment) {
            // The focus listener is removed while visibility changes, because hiding a focused
            // field drops its focus and would otherwise fire a comment report from onFocus.
            mEtComment.setOnFocusChangeListener(null);
            mEtComment.setVisibility(show ? VISIBLE : GONE);
            mSeparatorComment.setVisibility(show ? VISIBLE : GONE);
            mEtComment.setOnFocusChangeListener(onFocus);
        }
    }

    /**
     * Fires both for the button being unchecked and for the one being checked, and only the
     * checked one updates the model. Yes stores "true" and shows the comment, while no stores
     * "false" and hides it. The same flag goes to OnRBClick as the answer value, together with the
     * comment copied from the field.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                boolean showComment = true;
                if (buttonView.getId() == R.id.rbYes) {
                    mAnketaAnswerModel.value = String.valueOf(true);
                } else {
                    mAnketaAnswerModel.value = String.valueOf(false);
                    showComment = false;
                }

                if (mEtComment != null && mEtComment.getText() != null) {
                    mAnketaAnswerModel.comment = mEtComment.getText().toString();
                }

                doShowComment(showComment);

                if (mOnPSAnketaQuestionItemListener != null) {
                    mOnPSAnketaQuestionItemListener.OnRBClick(mAnketaQuestionModel.id, String.valueOf(showComment), mAnketaAnswerModel.comment);
                }

                if(mOnPSAnketaQuestionItemListener != null) {
                    mOnPSAnketaQuestionItemListener.OnFocus();
                }
            }

            // Runs on every change, unchecking included, so the keyboard is hidden whenever the
            // choice changes.
            post();
        }
    };
}
