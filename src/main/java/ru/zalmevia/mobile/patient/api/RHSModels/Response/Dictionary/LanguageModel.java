/*
 * Holds a language entry with a String Id and a Title, read from and written to JSON. The pattern
 * matches the other response models: the string constructor passes the JSON to the base class,
 * createModel builds through it, parseModel fills the fields and toJson writes them under the same
 * keys.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

// Модель Языки
public class LanguageModel extends ResponseModelBase {
    /**
     * Id is a String, unlike the long Id of DictionaryModel, so it is read with getString.
     */
    public String Id;
    public String Title;

    public LanguageModel() {

    }

    public LanguageModel(String fromJson) {
        super(fromJson);
    }

    @Override
    public void parseModel(String fromJson) {
        try {
            // Invalid JSON throws here, leaving Id and Title as they were. The exception is only
            // printed.
            JSONObject j = new JSONObject(fromJson);
            this.Id = getString(j, "Id");
            this.Title = getString(j, "Title");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String fromJson) {
        return new LanguageModel(fromJson);
    }

    @Override
    public String toJson() {
        // Any exception ends in an empty string rather than partial JSON.
        try {
            JSONObject j = new JSONObject();

            putIfNotNull(j, "Id", this.Id);
            putIfNotNull(j, "Title", this.Title);

            return j.toString();
        } catch (Exception e)
        {
            return "";
        }
    }
}
