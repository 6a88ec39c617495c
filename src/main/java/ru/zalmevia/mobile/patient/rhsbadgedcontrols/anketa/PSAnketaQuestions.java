/*
 * Shows a questionnaire as a list of questions, where top-level questions can have child questions
 * nested under them. setQuestions sorts the questions by id, and initListQuestion then rebuilds
 * everything. filterQuestions groups each child under its parent, hides rows as the flags require,
 * and flattens the groups into rows. getAnketaQuestionsIndexes builds a parallel list of number
 * labels for those rows. Radio clicks come back from the adapter to update the shared models and
 * notify OnPSAnketaQuestionsListener. Expanding or collapsing a parent inserts or removes its
 * visible children directly in the adapter's list.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.anketa;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaAnswerModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaSurveyModel;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.anketa.adapters.RecyclerViewAnketaDecorator;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.anketa.anketa_answer.AnketaGroupItem;

public class PSAnketaQuestions extends LinearLayout {
    private Context mContext;
    private RecyclerView mRvQuestions;
    private TextView mTvNoData;
    private OnPSAnketaQuestionsListener mOnPSAnketaQuestionsListener;
    /**
     * Full list of questions including children, sorted by question id; its model objects are the
     * ones the adapter shows and edits.
     */
    private ArrayList<PSAnketaSurveyModel> mQuestions;
    /**
     * Rows in display order: each kept parent, followed by its visible children when the parent is
     * expanded.
     */
    private ArrayList<PSAnketaSurveyModel> mFilteredQuestions;
    /**
     * Groups in display order, rebuilt by every filterQuestions call.
     */
    private ArrayList<AnketaGroupItem> mGroups;
    private PSAnketaQuestionAdapter mPSAnketaQuestionAdapter;
    LinearLayoutManager manager;

    private boolean mReadOnly;
    private boolean mShowAnswered;

    public PSAnketaQuestions(Context context) {
        super(context);
        init(context);
    }

    public PSAnketaQuestions(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PSAnketaQuestions(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setOnPSAnketaQuestionsListener(OnPSAnketaQuestionsListener OnPSAnketaQuestionsListener) {
        mOnPSAnketaQuestionsListener = OnPSAnketaQuestionsListener;
    }

    /**
     * Copies the answer id onto the matching question's answer; an unknown questionId is ignored.
     * filterQuestions treats an answer id above zero as answered.
     */
    public void setAnswer(AnketaAnswerModel answerModel){
        int questionIdx = getIdxById(answerModel.questionId);

        if (questionIdx > -1)
            mQuestions.get(questionIdx).Answer.id = answerModel.id;
    }

    private void init(Context context) {
        mContext = context;
        // In the layout editor nothing is inflated, so mRvQuestions and mTvNoData stay null there.
        if (isInEditMode())
            return;

        View questionsView = inflate(mContext, R.layout.view_anket_questions, null);

        if (questionsView != null) {
            addView(questionsView);
            // -1, -1 is MATCH_PARENT for both width and height.
            questionsView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            mRvQuestions = questionsView.findViewById(R.id.rvQuestions);
            mTvNoData = questionsView.findViewById(R.id.tvNoData);
        }
    }

    public void addDecorationHeader(){
        if (mRvQuestions != null)
            mRvQuestions.addItemDecoration(new RecyclerViewAnketaDecorator());
    }

    private float getTextViewWidth(String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(getResources().getDimension(R.dimen.newrequest_status_textsize));
        paint.setStyle(Paint.Style.STROKE);

        return paint.measureText(text);
    }

    // Width reserved for the question number label, measured on an oversized sample number
    private int getWidthNumber() {
        int maxIdx = mQuestions.size();
        // With 12 questions this measures "1212.0. ", so the reserved width fits any number label
        // up to the question count.
        String format = String.format("%s. ", Float.valueOf(Float.valueOf(maxIdx + "" + maxIdx).floatValue()));

        return (int) getTextViewWidth(format);
    }

    /**
     * Linear scan that returns the first match, or -1 when no question has this id.
     */
    private int getIdxById(long questionId) {
        for (int i = 0; i < mQuestions.size(); i++) {
            if (mQuestions.get(i).Question.id == questionId)
                return i;
        }

        return -1;
    }

    private void setAnswer(long questionId, String value, String comment) {
        int idx = getIdxById(questionId);

        if (idx > -1) {
            AnketaSurveyModel currentModel = mQuestions.get(idx);
            currentModel.Answer.value = value;

            // Boolean.valueOf is true only for "true" in any case, so the comment is kept only for
            // a yes answer; "false" or "" clears it to "".
            if (Boolean.valueOf(value))
                mQuestions.get(idx).Answer.comment = comment;
            else
                mQuestions.get(idx).Answer.comment = "";

            if (mOnPSAnketaQuestionsListener != null)
                mOnPSAnketaQuestionsListener.OnSetAnswer(currentModel);
        }
    }

    private void setComment(long questionId, String comment) {
        if (comment != null) {
            int idx = getIdxById(questionId);
            AnketaAnswerModel answerModel = mQuestions.get(idx).Answer;

            if (idx > -1 && (answerModel.comment == null || !answerModel.comment.equalsIgnoreCase(comment))) {
                answerModel.comment = comment;

                if (mOnPSAnketaQuestionsListener != null)
                    mOnPSAnketaQuestionsListener.OnSetAnswer(mQuestions.get(idx));
            }
        }
    }

    /**
     * Rebuilds the whole list and adapter, always with readOnly false.
     */
    public void showAnsweredQuestions(boolean showAnswered) {
        initListQuestion(showAnswered, false);
    }

    public void setQuestions(ArrayList<PSAnketaSurveyModel> questions) {
        setQuestions(questions, true, false);
    }

    public void setQuestionsInViewMode(ArrayList<PSAnketaSurveyModel> questions) {
        setQuestions(questions, true, true);
    }

    public void setQuestions(ArrayList<PSAnketaSurveyModel> questions, boolean showAnswered, boolean readOnly) {
        mQuestions = questions;

        // Sorting first makes top-level numbering and child order follow question id, whatever
        // order the caller passed.
        Collections.sort(mQuestions, (q1, q2) -> Long.valueOf(q1.Question.id).compareTo(Long.valueOf(q2.Question.id)));

        initListQuestion(showAnswered, readOnly);
    }

    private void initListQuestion(boolean showAnswered, boolean readOnly) {
        mShowAnswered = showAnswered;
        // Both flags must be set before filterQuestions, which reads them.
        mReadOnly = readOnly;
        filterQuestions();

        // mFilteredQuestions and the index list come from the same groups and the same conditions,
        // so each row lines up with one label.
        mPSAnketaQuestionAdapter = new PSAnketaQuestionAdapter(mContext, mFilteredQuestions, getAnketaQuestionsIndexes(), getWidthNumber(), readOnly);

        manager = new LinearLayoutManager(mContext);

        mPSAnketaQuestionAdapter.setOnPSAnketaQuestionAdapterListener(new PSAnketaQuestionAdapter.OnPSAnketaQuestionAdapterListener() {

            @Override
            public void OnRBClick(long questionId, String value, String comment) {
                setAnswer(questionId, value, comment);

                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard after a choice, since a comment field may have had focus.
                imm.hideSoftInputFromWindow(mRvQuestions.getWindowToken(), 0);
            }

            @Override
            public void OnFocus() {
                for (int i = 0; i < mRvQuestions.getChildCount(); i++) {
                    View v = mRvQuestions.getChildAt(i);

                    if (v != null && v instanceof PSAnketaQuestionItem)
                        ((PSAnketaQuestionItem) v).post();
                }
            }
        });

        OnParentItemExpandListener onParentItemExpandListener = new OnParentItemExpandListener() {
            @Override
            public void onParentItemExpand(long parentQuestionId, int position) {
                // Inserts the parent's visible children just after its row and relabels; a group
                // that is already expanded is skipped, so rows are never inserted twice.
                for (AnketaGroupItem anketaGroupItem : mGroups) {
                    if (anketaGroupItem.getParent().Question.id == parentQuestionId && !anketaGroupItem.isExpanded()) {
                        ArrayList<PSAnketaSurveyModel> childs = mPSAnketaQuestionAdapter.getQuestions();
                        childs.addAll(position + 1, anketaGroupItem.getVisibleChilds());
                        int groupCount = anketaGroupItem.getVisibleChilds().size();
                        anketaGroupItem.setExpanded(true);
                        mPSAnketaQuestionAdapter.expandGroup(position + 1, groupCount, getAnketaQuestionsIndexes());
                    }
                }
            }

            @Override
            public void onParentItemCollapse(long parentQuestionId, int position) {
                for (AnketaGroupItem anketaGroupItem : mGroups) {
                    if (anketaGroupItem.getParent().Question.id == parentQuestionId && anketaGroupItem.isExpanded()) {
                        anketaGroupItem.setExpanded(false);
                        int groupCount = anketaGroupItem.getVisibleChilds().size();
                        ArrayList<PSAnketaSurveyModel> childs = anketaGroupItem.getVisibleChilds();

                        // Collapsing discards the children's answers: setAnswer resets value and
                        // comment and notifies the listener for each child.
                        for (PSAnketaSurveyModel model : childs) {
                            setAnswer(model.Question.id, "", "");
                            model.Answer.value = "";
                        }

                        // Each removal shifts the next child up to position + 1, so the same slot
                        // is cleared and removed groupCount times.
                        for (int i = 0; i < groupCount; i++) {
                            // A child row that is not currently bound has no view holder, so only
                            // its list entry is removed.
                            PSAnketaQuestionAdapter.ViewHolder viewHolder = (PSAnketaQuestionAdapter.ViewHolder) mRvQuestions.findViewHolderForAdapterPosition(position + 1);
                            if (viewHolder != null)
                                viewHolder.getPSAnketaQuestionItem().clearFields();

                            mPSAnketaQuestionAdapter.getQuestions().remove(position + 1);
                        }

                        mPSAnketaQuestionAdapter.collapseGroup(position + 1, groupCount, getAnketaQuestionsIndexes());
                        break;
                    }
                }
            }
        };

        mPSAnketaQuestionAdapter.setOnParentItemExpandListener(onParentItemExpandListener);
        mRvQuestions.setLayoutManager(manager);
        // Keeps as many off-screen rows as there are questions cached, so scrolled-away rows are
        // not rebound.
        mRvQuestions.setItemViewCacheSize(mQuestions.size());
        mRvQuestions.setAdapter(mPSAnketaQuestionAdapter);

        // An empty result, for example read-only mode with nothing answered, shows the no-data
        // text instead of the list.
        if (mFilteredQuestions == null || mFilteredQuestions.size() == 0) {
            mTvNoData.setVisibility(View.VISIBLE);
            mRvQuestions.setVisibility(View.GONE);
        } else {
            mTvNoData.setVisibility(View.GONE);
            mRvQuestions.setVisibility(View.VISIBLE);
        }
    }

    private void filterQuestions() {
        ArrayList<AnketaGroupItem> result = new ArrayList<>();
        ArrayList<Long> parentIds = new ArrayList<>();
        int idx = 0;

        // A question with parentId above zero is a child; its parent id is recorded once, in
        // first-seen order. Top-level questions become groups numbered from 1, and in read-only
        // mode only those already answered count.
        for (PSAnketaSurveyModel question : mQuestions) {
            if (question.Question.parentId > 0) {
                if (!parentIds.contains(question.Question.parentId))
                    parentIds.add(question.Question.parentId);
            } else if ((question.Answer.id > 0 && !question.Answer.value.isEmpty()) || !mReadOnly) {
                idx++;
                result.add(new AnketaGroupItem(question, idx));
            }
        }

        for (long parentId : parentIds) {
            ArrayList<PSAnketaSurveyModel> parentChilds = new ArrayList<>();

            for (PSAnketaSurveyModel child : mQuestions) {
                if (child.Question.parentId == parentId)
                    parentChilds.add(child);
            }

            // Children are attached only to a parent that became a group; children of a missing or
            // filtered-out parent are dropped.
            if (!parentChilds.isEmpty()) {
                for (AnketaGroupItem anketaGroupItem : result) {
                    if (anketaGroupItem.getParent().Question.id == parentId) {
                        anketaGroupItem.setChilds(parentChilds, mShowAnswered, mReadOnly);

                        break;
                    }
                }
            }
        }

        // With answered questions hidden, an answered parent stays only if its answer is "true"
        // and it has visible children, so those children can still be filled in. For example, a
        // parent answered "false" is removed.
        if (!mShowAnswered)
            for (Iterator<AnketaGroupItem> iterator = result.iterator(); iterator.hasNext(); ) {
                AnketaGroupItem anketaGroupItem = iterator.next();

                if (anketaGroupItem.getParent().Answer.id > 0 && !anketaGroupItem.getParent().Answer.value.isEmpty()) {
                    if (!anketaGroupItem.hasVisibleChilds() || !Boolean.valueOf(anketaGroupItem.getParent().Answer.value)) {
                        anketaGroupItem.setExpanded(false);
                        iterator.remove();
                    }
                }
            }

        mGroups = result;
        mFilteredQuestions = new ArrayList<>();

        for (AnketaGroupItem anketaGroupItem : result) {
            mFilteredQuestions.add(anketaGroupItem.getParent());

            // A parent answered "true" with visible children is expanded and followed by those
            // children; other parents appear alone.
            if (Boolean.valueOf(anketaGroupItem.getParent().Answer.value) && anketaGroupItem.hasVisibleChilds()) {
                anketaGroupItem.setExpanded(true);
                mFilteredQuestions.addAll(anketaGroupItem.getVisibleChilds());
            }
        }
    }

    /**
     * Parent labels come from getParentIndex and child labels from getChildIndexes, using the same
     * condition as the row flattening.
     */
    private ArrayList<String> getAnketaQuestionsIndexes() {
        ArrayList<String> result = new ArrayList<>();

        for (AnketaGroupItem anketaGroupItem : mGroups) {
            result.add(String.valueOf(anketaGroupItem.getParentIndex()));

            if (anketaGroupItem.hasVisibleChilds() && Boolean.valueOf(anketaGroupItem.getParent().Answer.value))
                result.addAll(anketaGroupItem.getChildIndexes());
        }

        return result;
    }

    public interface OnParentItemExpandListener {
        void onParentItemExpand(long parentQuestionId, int pos);

        void onParentItemCollapse(long parentQuestionId, int pos);
    }

    public interface OnPSAnketaQuestionsListener {
        void OnSetAnswer(AnketaSurveyModel parsedModel);
    }
}
