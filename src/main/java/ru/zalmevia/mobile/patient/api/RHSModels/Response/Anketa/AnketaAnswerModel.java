/*
 * Holds one questionnaire answer. parseModel reads it from a JSON object and toJson writes it back
 * under the same keys: Id, QuestionId, Value and StringValue. The four type flags are never read
 * from JSON. They are set from the question's data type and only change how toJson writes Value.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class AnketaAnswerModel extends ResponseModelBase {
    public long id;
    public long questionId;
    public String value;
    public String comment;
    public boolean isText;
    public boolean isDate;
    public boolean isBoolean;
    public boolean isNumber;
    public AnketaAnswerModel(String model) {
        super(model);
    }
    public AnketaAnswerModel() {
    }

    @Override
    public void parseModel(String model) {
        try {
            JSONObject data = new JSONObject(model);
            id = getLong(data, "Id");
            questionId = getLong(data, "QuestionId");
            value = getString(data, "Value");
            // The StringValue key fills the comment field, not value.
            comment = getString(data, "StringValue");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String model) {
        return new AnketaAnswerModel(model);
    }

    @Override
    public String toJson() {
        JSONObject data = new JSONObject();
        putIfNotNull(data,"Id", id);
        putIfNotNull(data,"QuestionId", questionId);
        // A boolean answer is written as a JSON boolean. "true" in any letter case becomes true,
        // and any other non-empty text, such as "yes", becomes false. An empty value is still
        // written as a string.
        if (isBoolean && !value.isEmpty()) {
            putIfNotNull(data,"Value", Boolean.valueOf(value));
        }
        else{
            putIfNotNull(data,"Value", value);
        }
        putIfNotNull(data,"StringValue", comment);
        return data.toString();
    }
}
