/*
 * Models a medicament event: after the base parse, the nested Data text is parsed again to read
 * name, dosage and receptionPlanId. toJson writes them as top-level keys beside the base fields
 * and returns an empty string if the base JSON cannot be re-read.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Event;

import org.json.JSONException;
import org.json.JSONObject;

public class EventMedicamentResponseModel extends EventModel {
	public String Name;
	public String Dosage;
	public int ReceptionPlanId;

	public EventMedicamentResponseModel()
	{
	}

	public EventMedicamentResponseModel(String modelJson) {
		super(modelJson);
	}

	@Override
	public void parseModel(String modelJson)
	{
		super.parseModel(modelJson);
		try
		{
			// A parse failure here leaves Name, Dosage and ReceptionPlanId at their prior values.
			JSONObject jsonObject = new JSONObject(Data);
			Name = getString(jsonObject, "name");
			Dosage = getString(jsonObject, "dosage");
			ReceptionPlanId = getInt(jsonObject, "receptionPlanId");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Object createModel(String modelJson) {
		return new EventMedicamentResponseModel(modelJson);
	}

	@Override
	public String toJson()
	{
		try {
			JSONObject jsonObject = new JSONObject(super.toJson());
			putIfNotNull(jsonObject, "Name", Name);
			putIfNotNull(jsonObject, "Dosage", Dosage);
			putIfNotNull(jsonObject, "ReceptionPlanId", Integer.valueOf(ReceptionPlanId));
			return jsonObject.toString();
		}
		catch (JSONException e) {
			return "";
		}
	}
}
