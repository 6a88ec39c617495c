/*
 * Parses a JSON object's result field into a nullable Boolean and writes it back under the same
 * key; parsing runs from the String constructor via the base class.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bean to project responses on boolean data
 */
public class BooleanResponse extends ResponseModelBase {
    
	/**
	 * This field has no initializer, because an initializer would run after the super
	 * constructor's parseModel call and erase the parsed value.
	 */
	public Boolean result;
	
	public BooleanResponse() {
		
	}
	
	public BooleanResponse(final String responseString) {
		super(responseString);
	}

	@Override
	public void parseModel(String responseString) {
		try {
			final JSONObject object = new JSONObject(responseString);
			result = getBoolean(object, "result");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object createModel(String responseString) {
		return new BooleanResponse(responseString);
	}

	@Override
	public String toJson() {
		final JSONObject object = new JSONObject();
		putIfNotNull(object, "result", result);
		return object.toString();
	}

}
