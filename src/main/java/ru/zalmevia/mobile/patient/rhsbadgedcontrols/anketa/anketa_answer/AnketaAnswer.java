/*
 * Base class for questionnaire answer widgets, built on a LinearLayout. Subclasses inflate their
 * own views in init and later receive a question and its answer through setData. setData stores
 * both models and the root view and then calls setStyle and initAnswer in that order, so those
 * methods can rely on the models being set. The listener field is how subclasses report answers
 * back.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.anketa.anketa_answer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaAnswerModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaQuestionModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaSurveyModel;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.anketa.PSAnketaQuestionItem;

public abstract class AnketaAnswer extends LinearLayout {

    public static final int ANSWER_TYPE_BOOLEAN = 1;
    public static final int ANSWER_TYPE_TEXT = 2;

    protected AnketaQuestionModel mAnketaQuestionModel;
    protected AnketaAnswerModel mAnketaAnswerModel;
    protected PSAnketaQuestionItem.OnPSAnketaQuestionItemListener mOnPSAnketaQuestionItemListener;
    protected Context mContext;
    protected ViewGroup mRoot;

    protected abstract void init(Context context);
    protected abstract void setStyle();
    protected abstract void initAnswer();
    public abstract void post();
    public abstract void setReadOnly(boolean readOnly);
    public abstract void clearFields();

    /**
     * init runs here while the superclass is still constructing, before any subclass field
     * initializers have run, so subclass fields that have initializers are not yet set during this
     * call.
     */
    public AnketaAnswer(Context context) {
        super(context);
        init(context);
    }

    public AnketaAnswer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AnketaAnswer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setData(AnketaSurveyModel model, ViewGroup root) {
        this.mAnketaQuestionModel = model.Question;
        this.mAnketaAnswerModel = model.Answer;
        this.mRoot = root;
        setStyle();
        initAnswer();
    }

    public void setOnPSAnketaQuestionItemListener(PSAnketaQuestionItem.OnPSAnketaQuestionItemListener onPSAnketaQuestionItemListener) {
        this.mOnPSAnketaQuestionItemListener = onPSAnketaQuestionItemListener;
    }
}
