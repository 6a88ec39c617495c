/*
 * Represents a simple reference-list entry with a numeric Id, a Title and a Language, parsed from
 * and written back to JSON. EducationDocumentsModel, EventDailyPeriodModel and EventTimeShiftModel
 * extend it. Each calls super.parseModel before reading its own key and wraps the output of
 * super.toJson.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

// Модель основная простой справочник ID-name
public class DictionaryModel extends ResponseModelBase {
    public long Id;
    public String Title;
    public String Language;

    public DictionaryModel() {

    }

    public DictionaryModel(String fromJson) {
        super(fromJson);
    }

    @Override
    public void parseModel(String fromJson) {
        try {
            // Malformed input throws here, leaving every field at its previous value, and only
            // prints a stack trace.
            JSONObject j = new JSONObject(fromJson);
            this.Id = getLong(j, "Id");
            this.Title = getString(j, "Title");
            this.Language = getString(j, "Language");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String fromJson) {
        return new DictionaryModel(fromJson);
    }

    @Override
    public String toJson() {
        try {
            JSONObject j = new JSONObject();

            putIfNotNull(j, "Id", this.Id);
            putIfNotNull(j, "Title", this.Title);
            putIfNotNull(j, "Language", this.Language);

            return j.toString();
        } catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Returns only Title, so textual display shows the entry's title. An instance whose Title was
     * never set returns null.
     */
    @Override
    public String toString() {
        return Title;
    }
}
