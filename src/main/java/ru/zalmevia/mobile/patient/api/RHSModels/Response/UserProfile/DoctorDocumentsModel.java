/*
 * Describes one doctor document: its ids, document and registration numbers, validity dates,
 * issuer, city and attached files. parseModel reads each field from one JSON object, turning the
 * Files array into SpecializationFileModel items through getArrayList, and toJson writes them back
 * under the same literal keys.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class DoctorDocumentsModel extends ResponseModelBase implements Serializable
{
	/**
	 * Id, DoctorSpecializationId and DocumentTypeId are primitive longs that default to 0, so when
	 * never parsed they read 0, not null.
	 */
	public long Id;
	public long DoctorSpecializationId;
	public long DocumentTypeId;
	public String DocumentNumber;
	public String RegistrationNumber;
	public String StartDate;
	public String EndDate;
	public String IssuedBy;
	public String City;
	public ArrayList<SpecializationFileModel> Files;

	public DoctorDocumentsModel()
	{
	}

	public DoctorDocumentsModel(final String rawJson)
	{
		super(rawJson);
	}

	@Override
	public void parseModel(final String rawJson)
	{
		try
		{
			final JSONObject json = new JSONObject(rawJson);

			// The key literals here must match the ones in toJson one for one.
			Id = getLong(json, "Id");
			DoctorSpecializationId = getLong(json, "DoctorSpecializationId");
			DocumentTypeId = getLong(json, "DocumentTypeId");
			DocumentNumber = getString(json, "DocumentNumber");
			RegistrationNumber = getString(json, "RegistrationNumber");
			StartDate = getString(json, "StartDate");
			EndDate = getString(json, "EndDate");
			IssuedBy = getString(json, "IssuedBy");
			City = getString(json, "City");
			Files = getArrayList(json, "Files", SpecializationFileModel.class);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Object createModel(final String input)
	{
		return new DoctorDocumentsModel(input);
	}

	@Override
	public String toJson()
	{
		JSONObject result = new JSONObject();

		// The three ids are boxed from primitives here, so they are never null when passed.
		putIfNotNull(result, "Id", Id);
		putIfNotNull(result, "DoctorSpecializationId", DoctorSpecializationId);
		putIfNotNull(result, "DocumentTypeId", DocumentTypeId);
		putIfNotNull(result, "DocumentNumber", DocumentNumber);
		putIfNotNull(result, "RegistrationNumber", RegistrationNumber);
		putIfNotNull(result, "StartDate", StartDate);
		putIfNotNull(result, "EndDate", EndDate);
		putIfNotNull(result, "IssuedBy", IssuedBy);
		putIfNotNull(result, "City", City);
		putIfNotNull(result, "Files", Files);

		return result.toString();
	}
}
