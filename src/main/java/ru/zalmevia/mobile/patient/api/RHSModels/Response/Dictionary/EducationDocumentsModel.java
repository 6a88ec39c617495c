/*
 * A dictionary entry that adds a DocumentId. parseModel first lets DictionaryModel fill Id, Title
 * and Language, then reads DocumentId. toJson adds that key to the base JSON.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary;

import org.json.JSONException;
import org.json.JSONObject;

public class EducationDocumentsModel extends DictionaryModel {
    public long DocumentId;

    public EducationDocumentsModel() {

    }
    public EducationDocumentsModel(String fromJson) {
        super(fromJson);
    }

    @Override
    public void parseModel(String fromJson) {
        super.parseModel(fromJson);
        try {
            // The string is parsed a second time because the base method keeps its JSONObject
            // local. Malformed input therefore prints two stack traces and leaves DocumentId
            // unchanged.
            JSONObject j = new JSONObject(fromJson);

            DocumentId = this.getLong(j, "DocumentId");

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String fromJson) {
        return new EducationDocumentsModel(fromJson);
    }


    @Override
    public String toJson() {
        try {
            // If the base returned an empty string, building a JSONObject from it throws, so this
            // method also returns "".
            JSONObject j = new JSONObject(super.toJson());

            putIfNotNull(j, "DocumentId", this.DocumentId);

            return j.toString();
        } catch (Exception e)
        {
            return "";
        }
    }
}
