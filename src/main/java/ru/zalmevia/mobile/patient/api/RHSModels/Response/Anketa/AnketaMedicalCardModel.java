/*
 * Carries the id of a user's questionnaire together with its completion percentage, mapped to
 * UserAnketaId and PercentOfComplete in both directions. parseModel and toJson use the same two
 * keys, so the output of toJson can be fed back into parseModel.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class AnketaMedicalCardModel extends ResponseModelBase {
    public long userAnketaId;
    public int percentOfComplete;
    public AnketaMedicalCardModel(String model) {
        super(model);
    }

    public AnketaMedicalCardModel() {
    }

    @Override
    public void parseModel(String model) {
        try {
            JSONObject data = new JSONObject(model);
            userAnketaId = getLong(data, "UserAnketaId");
            // No range check is made here, so a percentage outside 0 to 100 passes through
            // unchanged.
            percentOfComplete = getInt(data, "PercentOfComplete");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String model) {
        return new AnketaMedicalCardModel(model);
    }

    @Override
    public String toJson() {
     JSONObject data = new JSONObject();
        putIfNotNull(data, "UserAnketaId", userAnketaId);
        putIfNotNull(data, "PercentOfComplete", percentOfComplete);
        return data.toString();
    }
}
