/*
 * Gson-mapped result whose switchProfileId comes from the JSON field of that name and stays 0 when
 * that field is absent.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import com.google.gson.annotations.SerializedName;

public class DeleteProfileModel
{
	@SerializedName("switchProfileId")
	private long switchProfileId;

	public long getSwitchProfileId()
	{
		return switchProfileId;
	}
}
