/*
 * Holds two flags saying whether audio and video calls are available, built from explicit values,
 * from JSON via parseModel, or from a Parcel through the static CREATOR. toJson writes both flags
 * under the same keys that parseModel reads.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class CallSettings extends ResponseModelBase implements Serializable
{
	public boolean IsAudioAvailable;
	public boolean IsVideoAvailable;

	/**
	 * Sets both flags directly without going through JSON.
	 */
	public CallSettings(final boolean isAudioAvailable, final boolean isVideoAvailable)
	{
		IsAudioAvailable = isAudioAvailable;
		IsVideoAvailable = isVideoAvailable;
	}

	public CallSettings(final String rawJson)
	{
		super(rawJson);
	}

	@Override
	public void parseModel(final String rawJson)
	{
		try
		{
			final JSONObject json = new JSONObject(rawJson);

			IsAudioAvailable = getBoolean(json, "IsAudioAvailable");
			IsVideoAvailable = getBoolean(json, "IsVideoAvailable");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Object createModel(final String input)
	{
		return new CallSettings(input);
	}

	@Override
	public String toJson()
	{
		JSONObject result = new JSONObject();

		// Both flags are primitives, so the boxed values passed are never null.
		putIfNotNull(result, "IsAudioAvailable", IsAudioAvailable);
		putIfNotNull(result, "IsVideoAvailable", IsVideoAvailable);

		return result.toString();
	}

	public static final Parcelable.Creator<CallSettings> CREATOR = new Parcelable.Creator<CallSettings>()
	{
		@Override
		public CallSettings createFromParcel(final Parcel in)
		{
			return new CallSettings(in);
		}

		@Override
		public CallSettings[] newArray(final int size)
		{
			return new CallSettings[size];
		}
	};

	/**
	 * Reads two bytes in order, audio then video; any nonzero byte counts as true, so 1 gives true
	 * and 0 gives false.
	 */
	protected CallSettings(Parcel in)
	{
		IsAudioAvailable = in.readByte() != 0;
		IsVideoAvailable= in.readByte() !=0;
	}
}
