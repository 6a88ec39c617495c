/*
 * Parses a JSON object's result field into a primitive long, giving 0 when it is missing, null or
 * unreadable, and writes it back under the same key as text.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bean to project responses on long data
 */
public class LongResponse extends ResponseModelBase {
    
	public long result;
	
	public LongResponse() {
		
	}
	
	public LongResponse(final String responseString) {
		super(responseString);
	}

	@Override
	public void parseModel(String responseString) {
		try {
			final JSONObject object = new JSONObject(responseString);
			result = getLong(object, "result");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object createModel(String responseString) {
		return new LongResponse(responseString);
	}

	@Override
	public String toJson() {
		final JSONObject object = new JSONObject();
		// A primitive long selects the Long overload, so 42 is written as the string "42".
		putIfNotNull(object, "result", result);
		return object.toString();
	}

}
