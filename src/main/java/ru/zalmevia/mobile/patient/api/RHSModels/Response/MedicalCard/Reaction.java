/*
 * Models one named reaction entry with Id and CardId numbers, a description and a deleted flag,
 * mapped field for field to and from JSON keys of the same names. parseModel reads them, toJson
 * writes them, and createModel builds a new instance from a body.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.MedicalCard;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class Reaction extends ResponseModelBase {
    public long Id;
    public long CardId;
    public String Name;
    public String Description;
    public boolean IsDeleted;

    public Reaction(String jsonBody)
    {
        super(jsonBody);
    }

    public Reaction()
    {

    }

    @Override
    public void parseModel(String jsonBody)
    {

        // On a JSONException the trace is printed, and fields read before the failing key keep
        // their new values.
        try {
            JSONObject jsonObject = new JSONObject(jsonBody);

            Id = getLong(jsonObject, "Id");
            CardId = getLong(jsonObject, "CardId");
            Name = getString(jsonObject, "Name");
            Description = getString(jsonObject, "Description");
            IsDeleted = getBoolean(jsonObject, "IsDeleted");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public Object createModel(String jsonBody)
    {
        return new Reaction(jsonBody);
    }

    @Override
    public String toJson()
    {
        JSONObject jsonObject = new JSONObject();

        // Id, CardId and IsDeleted are primitives, so they are never null; an unparsed instance
        // has Id and CardId at 0 and IsDeleted false.
        putIfNotNull(jsonObject, "Id", this.Id);
        putIfNotNull(jsonObject, "CardId", this.CardId);
        putIfNotNull(jsonObject, "Name", this.Name);
        putIfNotNull(jsonObject, "Description", this.Description);
        putIfNotNull(jsonObject, "IsDeleted", this.IsDeleted);

        return jsonObject.toString();
    }
}
