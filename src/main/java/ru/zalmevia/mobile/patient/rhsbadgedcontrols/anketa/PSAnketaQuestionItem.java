/*
 * Shows one survey question as a row: a number label, the question text and, below them, an answer
 * view that takes either a yes/no or a text answer. The adapter sets read-only first, then creates
 * the answer view by type, then on each bind sets the listener and the data, and before reuse
 * saves and clears the answer. init reads the default margins, colors and faces of the number and
 * question once, so setData can put them back on a row that earlier showed a differently styled
 * question. The listener set here is passed on to the answer view, which reports clicks and focus
 * to it directly.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.anketa;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaAnswerModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaQuestionModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaSurveyModel;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.anketa.anketa_answer.AnketaAnswer;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.anketa.anketa_answer.AnketaBooleanAnswer;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.anketa.anketa_answer.AnketaTextAnswer;

public class PSAnketaQuestionItem extends LinearLayout {
    private Context mContext;

    private TextView mTvNum;
    private TextView mTvQuestion;
    private LinearLayout mLlRoot;
    private LinearLayout mLlContainer;

    // исходные отступы и стиль номера и вопроса из разметки
    private int mNumMarginLeft, mNumMarginTop, mNumMarginRight, mNumMarginBottom;
    private ColorStateList mNumDefaultColors;
    private Typeface mNumDefaultTypeface;
    private ColorStateList mQuestionDefaultColors;
    private Typeface mQuestionDefaultTypeface;

    private OnPSAnketaQuestionItemListener mOnPSAnketaQuestionItemListener;

    // анкета данных
    private AnketaSurveyModel mAnketa;

    /**
     * Created by setAnketaAnswer; post and clearFields call it without a null check, so they need
     * type 1 or 2 to have been set first.
     */
    private AnketaAnswer mAnketaAnswer;

    // при касании сообщает о фокусе, а без слушателя сохраняет ответ
    private View.OnTouchListener onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mOnPSAnketaQuestionItemListener != null){
                mOnPSAnketaQuestionItemListener.OnFocus();
            }else{
                post();
            }

            // Returning false leaves the event unconsumed, so the root layout still handles the
            // touch as usual.
            return false;
        }
    };

    private boolean mReadOnly;

    public void setOnPSAnketaQuestionItemListener(OnPSAnketaQuestionItemListener onPSAnketaQuestionItemListener){
        mOnPSAnketaQuestionItemListener = onPSAnketaQuestionItemListener;
        // The answer view may not exist yet, and setAnketaAnswer does not read the listener, so
        // the listener must be set after the answer view is created to reach it.
        if (mAnketaAnswer != null){
            mAnketaAnswer.setOnPSAnketaQuestionItemListener(onPSAnketaQuestionItemListener);
        }
    }

    public PSAnketaQuestionItem(Context context) {
        super(context);
        init(context);
    }

    public PSAnketaQuestionItem(Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public PSAnketaQuestionItem(Context context, @Nullable AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        mContext = context;

        // In the layout editor nothing is inflated and every view field stays null.
        if (isInEditMode()){
            return;
        }
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_anket_question_item, this, true);

        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mLlRoot = findViewById(R.id.llRoot);
        mLlRoot.setOnTouchListener(onTouchListener);

        mLlContainer = findViewById(R.id.llAnswerContainer);

        mTvNum = findViewById(R.id.tvNum);
        Typeface font = Typeface.createFromAsset(mContext.getAssets(), "fonts/muller-regular.otf");
        mTvNum.setTypeface(font);
        // Kept as the number's default, so setData restores this asset font rather than the face
        // from the layout.
        mNumDefaultTypeface = font;
        mNumDefaultColors = mTvNum.getTextColors();
        // Margins are read once here because setData zeroes them for dotted numbers and must bring
        // them back for the next plain number.
        ViewGroup.MarginLayoutParams numLp = (ViewGroup.MarginLayoutParams) mTvNum.getLayoutParams();
        mNumMarginLeft = numLp.leftMargin;
        mNumMarginTop = numLp.topMargin;
        mNumMarginRight = numLp.rightMargin;
        mNumMarginBottom = numLp.bottomMargin;

        mTvQuestion = findViewById(R.id.tvQuestion);
        mQuestionDefaultColors = mTvQuestion.getTextColors();
        mQuestionDefaultTypeface = mTvQuestion.getTypeface();

    }
    public void setReadOnly(boolean readOnly){
        mReadOnly = readOnly;
        // Both the row and its root stop being clickable; the touch listener on the root is still
        // called.
        setClickable(!mReadOnly);
        mLlRoot.setClickable(!mReadOnly);
    }
    public void setAnketaAnswer(int viewType){
        // Any type other than 1 or 2 leaves no answer view, so nothing is added to the container.
        switch (viewType){
            case 1:
                mAnketaAnswer = new AnketaBooleanAnswer(mContext);
                break;
            case 2:
                mAnketaAnswer = new AnketaTextAnswer(mContext);
                break;
            default:
                mAnketaAnswer = null;
                break;
        }
        if (mAnketaAnswer != null){
            // Read-only must already be set, since the flag is copied only at this point.
            mAnketaAnswer.setReadOnly(mReadOnly);
            // Each call adds another view without removing an earlier one; the adapter calls this
            // once, when the row is created.
            mLlContainer.addView(mAnketaAnswer);
        }
    }

    public interface OnPSAnketaQuestionItemListener{
        void OnRBClick(long level, String answerKey, String answerText);
        void OnFocus();
    }

    public void post(){
        mAnketaAnswer.post();
    }

    public AnketaAnswerModel getAnketaAnswerModel(){
        // Null until setData has run.
        return mAnketa.Answer;
    }
    public AnketaQuestionModel getAnketaQuestionModel(){
        return mAnketa.Question;
    }
    /**
     * The layout params are changed in place. With widthNumber 100, num "3" shows "3." with width
     * 50 and the margins kept; num "3.5" shows "3.5." with width 100 and zero margins.
     */
    public void setData(AnketaSurveyModel anketa, String num, int widthNumber) {

        // Stored first, because the getters and the question styling below read mAnketa.
        mAnketa = anketa;
        if (mAnketaAnswer != null){
            mAnketaAnswer.setData(anketa, mLlRoot);
        }
        if (mTvNum != null){
            ViewGroup.MarginLayoutParams lp = ((ViewGroup.MarginLayoutParams)mTvNum.getLayoutParams());
            if (!num.contains(".")){
                mTvNum.setText(String.format("%s.", num));
                lp.setMargins(mNumMarginLeft, mNumMarginTop, mNumMarginRight, mNumMarginBottom);

                // Only numbers without a dot get the halved width; widthNumber is a parameter, so
                // the adapter's stored value is not changed.
                widthNumber = widthNumber / 2;
            }
            else {
                mTvNum.setText(String.format("%s.", num));
                lp.setMargins(0,0,0,0);
            }
            // Margins and width are both set on every bind, so a reused row never keeps the values
            // of the question it showed before.
            lp.width = widthNumber;
            mTvNum.setLayoutParams(lp);
        }
        if (mTvQuestion != null){
            // The text must not be null; empty text is shown empty and keeps the previous style.
            mTvQuestion.setText(mAnketa.Question.text);
            if (!mAnketa.Question.text.isEmpty()){
                // The BAD_MOVEMENT question is drawn in red with a sans-serif face; other
                // questions get the default style back.
                if (mAnketa.Question.key.equalsIgnoreCase("BAD_MOVEMENT")){
                    mTvNum.setTextColor(ContextCompat.getColor(getContext(), R.color.errorRed));
                    mTvNum.setTypeface(Typeface.SANS_SERIF);
                    mTvQuestion.setTextColor(ContextCompat.getColor(getContext(), R.color.errorRed));
                    mTvQuestion.setTypeface(Typeface.SANS_SERIF);
                } else {
                    // Restoring is needed because a reused row may last have shown BAD_MOVEMENT in
                    // red.
                    mTvNum.setTextColor(mNumDefaultColors);
                    mTvNum.setTypeface(mNumDefaultTypeface);
                    mTvQuestion.setTextColor(mQuestionDefaultColors);
                    mTvQuestion.setTypeface(mQuestionDefaultTypeface);
                }
            }

        }
    }
    public void clearFields() {
        // Clears only the answer inputs; the stored model and the labels stay until the next
        // setData.
        mAnketaAnswer.clearFields();
    }
}
