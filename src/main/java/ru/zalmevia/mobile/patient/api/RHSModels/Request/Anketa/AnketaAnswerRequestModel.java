/*
 * Turns one questionnaire answer into a parameter map whose values stay typed objects rather than
 * strings. It is built from raw ids and texts or from a survey item, and getParams reads the
 * stored data type to decide how Value is sent.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Anketa;

import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaQuestionModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaSurveyModel;

public class AnketaAnswerRequestModel extends RequestModelBase {

    public long questionId;
    public String value;
    public String textAnswer;
    public AnketaQuestionModel.DataType dataType;

    public AnketaAnswerRequestModel(long questionId, String value, String textAnswer) {
        this.questionId = questionId;
        this.value = value;
        this.textAnswer = textAnswer;
    }

    public AnketaAnswerRequestModel(AnketaSurveyModel quest) {
        this.questionId = quest.Question.id;
        this.value = quest.Answer.value;
        this.textAnswer = quest.Answer.comment;
        this.dataType = quest.Question.dataType;
    }

    @Override
    public HashMap<String, Object> getParams() {
        HashMap<String, Object> params = new HashMap<>();
        putIfNotNull(params, "QuestionId", questionId);

        if (value != null && !value.isEmpty()) {
            // A Boolean answer goes out as a real Boolean. Boolean.valueOf gives true only for
            // "true" in any letter case, so "TRUE" sends true and "yes" sends false.
            switch (dataType) {

                case BOOLEAN:
                    putIfNotNull(params, "Value", Boolean.valueOf(this.value));
                    break;

                default:
                    putIfNotNull(params, "Value", this.value);
                    break;
            }
        } else {
            // A null value makes this overload add no key, so a null or empty answer sends no
            // Value at all.
            putIfNotNull(params, "Value", null);
        }

        if (!textAnswer.isEmpty()) {
            putIfNotNull(params, "TextAnswer", textAnswer);
        }
        return params;
    }
}
