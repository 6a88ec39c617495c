/*
 * Carries a doctor specialization id, the doctor's name as a nested PersonFio model and a
 * gestational age. They are read from JSON with the base helpers and written back under the same
 * keys.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.PersonFio;

public class ResearchExportInfo extends ResponseModelBase {

    public long DoctorSpecializationId;
    public PersonFio DoctorFio;
    public int GestationalAge;

    public ResearchExportInfo() {
    }

    public ResearchExportInfo(String modelJson) {
        super(modelJson);
    }

    @Override
    public void parseModel(String modelJson)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(modelJson);
            DoctorSpecializationId = getLong(jsonObject, "DoctorSpecializationId");
            // Parsed as its own model from the nested DoctorFio object, using the class passed in.
            DoctorFio = getObject(jsonObject, "DoctorFio", PersonFio.class);
            GestationalAge = getInt(jsonObject, "GestationalAge");
        }
        catch (JSONException e)
        {
            // A JSONException stops parsing, and the fields not yet read keep their previous
            // values.
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String modelJson)
    {
        return new ResearchExportInfo(modelJson);
    }

    @Override
    public String toJson()
    {
        JSONObject jsonObject = new JSONObject();
        // The primitives are boxed for putIfNotNull and can never be null, so these two values are
        // always passed on.
        putIfNotNull(jsonObject, "DoctorSpecializationId", Long.valueOf(DoctorSpecializationId));
        putIfNotNull(jsonObject, "DoctorFio", DoctorFio);
        putIfNotNull(jsonObject, "GestationalAge", Integer.valueOf(GestationalAge));

        return jsonObject.toString();
    }
}
