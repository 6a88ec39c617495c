/*
 * Wraps a single identifier, read from and written to the lowercase key "id", not the capitalised
 * "Id" used by the answer and question models. If the JSON is malformed, the error is printed and
 * id keeps its prior value.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class AnketaIdModel extends ResponseModelBase {
    public long id;
    public AnketaIdModel(String model) {
        super(model);
    }
    public AnketaIdModel() {
    }

    @Override
    public void parseModel(String model) {
        try {
            JSONObject data = new JSONObject(model);
            id = getLong(data, "id");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String model) {
        return new AnketaIdModel(model);
    }

    @Override
    public String toJson() {
        JSONObject data = new JSONObject();
        putIfNotNull(data, "id", id);
        return data.toString();
    }
}
