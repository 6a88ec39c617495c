/*
 * Pairs a question with its answer, parsed from the Question and Answer objects. It then copies
 * the question's data type onto the answer as flags, so the answer's toJson writes a boolean Value
 * as a JSON boolean. Index starts at -1 and is neither read from nor written to JSON.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class AnketaSurveyModel extends ResponseModelBase {
    public AnketaQuestionModel Question;
    public AnketaAnswerModel Answer;
    public int Index = -1;
    public AnketaSurveyModel(String model) {
        super(model);
    }
    public AnketaSurveyModel() {
    }

    @Override
    public void parseModel(String model) {
        try {
            JSONObject data = new JSONObject(model);
            Question = getObject(data, "Question", AnketaQuestionModel.class);
            Answer = getObject(data, "Answer", AnketaAnswerModel.class);
            // This must run after both objects are parsed. It sets exactly one of the answer's
            // isBoolean, isText, isNumber or isDate flags, or none for an unknown type.
            Question.dataType.setType(Answer);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String model) {
        return new AnketaSurveyModel(model);
    }

    @Override
    public String toJson() {
        JSONObject data = new JSONObject();
        putIfNotNull(data, "Question", Question);
        putIfNotNull(data, "Answer", Answer);
        return data.toString();
    }
}
