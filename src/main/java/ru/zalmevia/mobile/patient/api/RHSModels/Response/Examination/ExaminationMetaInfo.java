/*
 * Carries the ids of an examination and its anketa plus a copied flag. They are parsed from JSON
 * through the base class helpers and written back under the same keys.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class ExaminationMetaInfo extends ResponseModelBase {

    public long ExaminationId;
    public long ExaminationAnketaId;
    public boolean IsExaminationAnketaCopied;

    public ExaminationMetaInfo() {
    }

    public ExaminationMetaInfo(String modelJson) {
        super(modelJson);
    }

    @Override
    public void parseModel(String modelJson)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(modelJson);
            ExaminationId = getLong(jsonObject, "ExaminationId");
            ExaminationAnketaId = getLong(jsonObject, "ExaminationAnketaId");
            IsExaminationAnketaCopied = getBoolean(jsonObject, "IsExaminationAnketaCopied");
        }
        catch (JSONException e)
        {
            // On a JSONException, the fields after the failing read keep their default values.
            e.printStackTrace();
        }
    }

    @Override
    public ExaminationMetaInfo createModel(String modelJson)
    {
        return new ExaminationMetaInfo(modelJson);
    }

    @Override
    public String toJson()
    {
        JSONObject jsonObject = new JSONObject();
        // The primitive fields are boxed to go through putIfNotNull; as primitives they can never
        // be null, so all three are passed on as non-null values.
        putIfNotNull(jsonObject, "ExaminationId", Long.valueOf(ExaminationId));
        putIfNotNull(jsonObject, "ExaminationAnketaId", Long.valueOf(ExaminationAnketaId));
        putIfNotNull(jsonObject, "IsExaminationAnketaCopied", Boolean.valueOf(IsExaminationAnketaCopied));

        return jsonObject.toString();
    }
}
