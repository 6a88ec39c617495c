/*
 * Displays a user questionnaire identified by mUserAnketId and saves each answer as soon as the
 * user gives it. After the view exists, load fetches the survey and wraps each item with a 1-based
 * position. It can narrow the list to the PREGNANCY question and its children, reports
 * completeness, and hands the list to PSAnketaQuestions in either editable or read-only form. In
 * edit mode each answer event creates or updates the answer on the server through the shared
 * onCreated callback, which stores the returned answer and rechecks completeness. An atomic count
 * of requests in flight drives the optional UpdateInProcessListener.
 */
package ru.zalmevia.mobile.patient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Anketa.AnketaAnswerRequestModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaAnswerModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaSurveyModel;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.anketa.PSAnketaQuestions;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.anketa.PSAnketaSurveyModel;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments.FragmentBase;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;

public class FragmentAnketa extends FragmentBase {


    private UpdateInProcessListener mUpdateInProcessListener;
    /**
     * Number of save requests started but not yet completed. It is created only in edit mode and
     * changed only while mUpdateInProcessListener is set.
     */
    private AtomicInteger mUpdateCounter;
    private OnFragmentAnketaListener mOnFragmentAnketaListener;

    public void setOnFragmentAnketaListener(OnFragmentAnketaListener listener)
    {
        this.mOnFragmentAnketaListener = listener;
    }

    public void setUpdateInProcessListener(UpdateInProcessListener l) {
        mUpdateInProcessListener = l;
    }

    private PSAnketaQuestions mPsaq;
    private ArrayList<PSAnketaSurveyModel> mQuestions;

    /**
     * Questionnaire id; any value <= 0, including this default, makes load do nothing.
     */
    private long mUserAnketId = -1;
    private boolean mShowInViewMode;
    private boolean mShowOnlyPregnancy = false;
    private boolean mShowHeader = false;

    public static FragmentAnketa newInstance(long userAnketId) {
        return FragmentAnketa.newInstance(userAnketId, false,false);
    }

    /**
     * showOnlyPregnancy limits the list to the PREGNANCY question and its children, and makes a
     * non-true boolean answer to it invalid. showHeader adds the decoration header in
     * onCreateView.
     */
    public static FragmentAnketa newInstance(long userAnketId, boolean showOnlyPregnancy, boolean showHeader) {
        FragmentAnketa fragment = new FragmentAnketa();
        fragment.mUserAnketId = userAnketId;
        fragment.mShowOnlyPregnancy = showOnlyPregnancy;
        fragment.mShowHeader = showHeader;

        return fragment;
    }


    /**
     * Read-only variant: no answer listener is attached and the counter is never created, so
     * answers are not sent.
     */
    public static FragmentAnketa newInstanceInViewMode(long UserAnketId) {
        FragmentAnketa fragment = new FragmentAnketa();
        fragment.mUserAnketId = UserAnketId;
        fragment.mShowInViewMode = true;

        return fragment;
    }

    public interface OnFragmentAnketaListener {
        /**
         * hasContent is true when every shown question has a saved answer with a non-empty value.
         * isValid is false only in pregnancy mode, when the PREGNANCY boolean answer is not true.
         */
        void OnQuestionAnsweredAll(boolean hasContent, boolean isValid);
    }

    public interface UpdateInProcessListener {
        void IsUpdating(boolean updating);
    }

    public FragmentAnketa() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_anketa, container, false);

        mPsaq = (PSAnketaQuestions) root.findViewById(R.id.psaq);
        if ( mShowHeader )
            mPsaq.addDecorationHeader();

        // Only edit mode listens for answer changes and needs the counter; in view mode both stay
        // unset.
        if (!mShowInViewMode) {
            mPsaq.setOnPSAnketaQuestionsListener(mResultListener);
            mUpdateCounter = new AtomicInteger(0);
        }
        return root;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading waits until the view exists because the success callback writes into mPsaq.
        load();
    }

    public void showAnsweredQuestions(boolean showFullList) {

        // Before a successful load there is nothing to show.
        if (mQuestions == null)
            return;
        if (mPsaq == null)
            return;

        mPsaq.showAnsweredQuestions(showFullList);
        if (showFullList) {
            checkAnswered();
        }

    }


    /**
     * Called by the view on each answer change. A comment is kept only on boolean answers whose
     * value parses as true; for example, the value "false" or any non-boolean answer is sent with
     * an empty comment.
     */
    private PSAnketaQuestions.OnPSAnketaQuestionsListener mResultListener = (model) -> {


        if (model.Answer.isBoolean) {
            if (!Boolean.parseBoolean(model.Answer.value)) {
                model.Answer.comment = "";
            }
        }
        else
        {
            model.Answer.comment = "";
        }

        // The count is raised before the request starts, so the matching decrement in OnComplete
        // can bring it back to zero.
        if ( mUpdateInProcessListener != null ) {
            mUpdateInProcessListener.IsUpdating(true);
            mUpdateCounter.incrementAndGet();
        }

        // A nonzero answer id means the answer already exists on the server and is updated; id 0
        // means it is created. Both paths report to onCreated.
        if ( model.Answer.id != 0L) {
            CifromedAPI.getInstance(getContext()).Anketa().UpdateUserAnketaAnswer(mUserAnketId,model.Answer.id, new AnketaAnswerRequestModel(model), this.onCreated);
        }
        else
        {
            CifromedAPI.getInstance(getContext()).Anketa().CreateUserAnketaAnswer(mUserAnketId, new AnketaAnswerRequestModel(model), this.onCreated)   ;
        }

    };

    /**
     * Shared by create and update requests. mResultListener reads this field only when it runs,
     * after construction, so declaring it later is fine.
     */
    OnRequestEntityComplete<AnketaAnswerModel> onCreated = new OnRequestEntityComplete<AnketaAnswerModel>() {
        @Override
        public void OnStart(RHSResponseObject ResponseHelper, AsyncTaskBase asyncTaskBase) {

        }

        @Override
        public void OnSuccess(RHSResponseObject ResponseHelper, AnketaAnswerModel answer) {
            super.OnSuccess(ResponseHelper, answer);

            // Hands the server's returned answer to the view, then recomputes completeness over
            // mQuestions.
            mPsaq.setAnswer(answer);
            checkAnswered();

        }

        @Override
        public void OnFail(RHSResponseObject ResponseHelper, String FailText) {
            super.OnFail(ResponseHelper, FailText);
            if (isFragmentAttachedCorrectly()) {
                PSDialogUtils.doShowErrorFromResult(getContext(), FailText);
            }
        }

        @Override
        public void OnComplete(RHSResponseObject ResponseHelper) {
            super.OnComplete(ResponseHelper);

            // IsUpdating(false) fires only when this completion brings the in-flight count to
            // zero. For example, two saves started give a count of 2; the first completion leaves
            // 1, and the second reaches 0 and makes the call.
            if (mUpdateInProcessListener != null)
                if (mUpdateCounter.decrementAndGet() == 0)
                    mUpdateInProcessListener.IsUpdating(false);

        }
    };
    /**
     * Walks the questions in order and stops at the first unanswered one (id <= 0 or empty value).
     * In pregnancy mode, a boolean PREGNANCY answer that is not true sets valid to false and also
     * stops the walk, leaving answered true unless an earlier question was unanswered. An empty
     * list reports true and true.
     */
    private void checkAnswered() {

        boolean answered = true;
        boolean valid = true;
        for (PSAnketaSurveyModel m : mQuestions) {

            if (mShowOnlyPregnancy) {
                if (m.Question.key.equals("PREGNANCY")) {
                    if (m.Answer.isBoolean) {
                        if (!Boolean.valueOf(m.Answer.value)) {
                            valid = false;
                            break;
                        }
                    }
                }
            }

            if (m.Answer.id <= 0 || m.Answer.value.isEmpty()) {
                answered = false;
                break;
            }
        }

        if ( mOnFragmentAnketaListener != null)
            mOnFragmentAnketaListener.OnQuestionAnsweredAll(answered,valid);
    }

    private void load() {


        // There is nothing to fetch for ids <= 0, such as the default -1.
        if (mUserAnketId <= 0)
            return;

        if (isFragmentAttachedCorrectly()) {
            CifromedAPI.getInstance(getContext()).Anketa().GetUserAnketa(mUserAnketId, new OnRequestCollectionComplete<AnketaSurveyModel>() {
                @Override
                public void OnStart(RHSResponseObject ResponseHelper, AsyncTaskBase asyncTaskBase) {

                }

                @Override
                public void OnSuccess(RHSResponseObject ResponseHelper, ArrayList<AnketaSurveyModel> models) {
                    super.OnSuccess(ResponseHelper, models);

                    mQuestions = new ArrayList<PSAnketaSurveyModel>();
                    // Passes i + 1, a 1-based position in server order, computed before filtering
                    // so kept items retain their original positions.
                    for (int i = 0; i < models.size(); i++) {
                        PSAnketaSurveyModel m = new PSAnketaSurveyModel(i + 1, models.get(i).Question, models.get(i).Answer);
                        mQuestions.add(m);
                    }

                    // Filtering must come before checkAnswered and the view update, so both see
                    // only the questions that are shown.
                    filterQuestions();

                    checkAnswered();

                    if (mShowInViewMode)
                        mPsaq.setQuestionsInViewMode(mQuestions);
                    else
                        mPsaq.setQuestions(mQuestions);

                }

                @Override
                public void OnFail(RHSResponseObject ResponseHelper, String FailText) {
                    super.OnFail(ResponseHelper, FailText);
                    if (isFragmentAttachedCorrectly()) {
                        PSDialogUtils.doShowErrorFromResult(getContext(), FailText);
                    }
                }

            });
        }
    }

    private void filterQuestions ()  {

        if ( mQuestions == null)
            return;

        // Keeps the first PREGNANCY question, followed by every question whose parentId equals its
        // id, in server order. With no PREGNANCY question the list becomes empty; if its id is not
        // positive, only that question is kept.
        if ( mShowOnlyPregnancy) {
            ArrayList<PSAnketaSurveyModel> filtered = new ArrayList<PSAnketaSurveyModel>();

            long parentId = 0L;

            for (PSAnketaSurveyModel source : mQuestions) {

                if (source.Question.key.equals("PREGNANCY")) {
                    filtered.add(source);
                    parentId = source.Question.id;
                    break;
                }
            }

            if ( parentId > 0 ) {
                for (int i = 0; i < mQuestions.size(); i++) {
                    PSAnketaSurveyModel source = mQuestions.get(i);
                    if (source.Question.parentId == parentId)
                        filtered.add(source);
                }
            }
            mQuestions = filtered;
        }
    }


}
