/*
 * Question entry for the list: the API survey model plus a display position and a flag marking
 * that the question has child questions.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.anketa;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaAnswerModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaQuestionModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaSurveyModel;

public class PSAnketaSurveyModel extends AnketaSurveyModel {
    /**
     * Starts at -1 and is set by the constructor.
     */
    public int Index = -1;

    /**
     * Only stored and returned here; nothing in this class sets it from the data.
     */
    private boolean hasChilds;

    public PSAnketaSurveyModel(int index, AnketaQuestionModel questionModel, AnketaAnswerModel answerModel) {
        Index = index;
        Question = questionModel;
        Answer = answerModel;
    }

    public boolean hasChilds() {
        return hasChilds;
    }

    public void setHasChilds(boolean hasChilds) {
        this.hasChilds = hasChilds;
    }
}
