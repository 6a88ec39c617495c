/*
 * Profile model that extends ProfileBase with a main-profile flag, kept as its own preference key.
 * Its overrides call the base implementation first, then copy IsMainProfile from JSON or a server
 * response into the store, and initFields reads it back into mIsMainProfile. Static helpers build
 * a profile JSON string, test whether a stored profile is empty, and reset stored profile and
 * login values. clearFields calls clearProfile and then resets the main flag and the auth entries
 * kept by PSPreferences.
 */
package ru.zalmevia.mobile.patient.bases;

import android.content.Context;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.UserProfileResponse;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.ProfileBase;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSPreferencesUtils;

public class PSProfile extends ProfileBase {
    private static final String PREFERENCE_IS_MAIN_PROFILE = "PREFERENCE_IS_MAIN_PROFILE";

    public PSProfile(Context context) {
        super(context);
    }
    public PSProfile(Context context, UserProfileResponse userProfileResponse) {
        super(context, userProfileResponse);
    }
    public PSProfile(Context context, JSONObject jsonObject){
        super(context, jsonObject);
    }

    /**
     * Filled only by initFields; later writes to the preference do not update an existing
     * instance.
     */
    public boolean mIsMainProfile;

    public static String getProfileJson(long id,
                                        String first_name,
                                        String middle_name,
                                        String last_name,
                                        Calendar birthdayDate,
                                        boolean sex,
                                        String country,
                                        String city,
                                        String language,
                                        String phone_number,
                                        String email,
                                        String avatarUrl){
        // Keys use the capitalized names of the profile JSON. A JSONException is printed and
        // swallowed, so the string returned holds whatever fields were put before the failure.
        JSONObject profileObject = new JSONObject();
        try {
            profileObject.put("Id", id);
            profileObject.put("FirstName", first_name);
            profileObject.put("MiddleName", middle_name);
            profileObject.put("LastName", last_name);
            profileObject.put("Birthday", PSDateUtils.calendarToDateString(birthdayDate, "yyyy-MM-dd'T'HH:mm:ssZ"));
            profileObject.put("Sex", sex);
            profileObject.put("Country", country);
            profileObject.put("City", city);
            profileObject.put("Language", language);
            profileObject.put("PhoneNumber", phone_number);
            profileObject.put("Email", email);
            profileObject.put("AvatarUrl", avatarUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return profileObject.toString();
    }


    public static void setPreferenceMainProfile(Context context, boolean isMain){
        PSPreferencesUtils.setValue(context,PREFERENCE_IS_MAIN_PROFILE, isMain);
    }

    public static boolean getPreferenceMainProfile(Context context) {
        return PSPreferencesUtils.getBooleanValue(context, PREFERENCE_IS_MAIN_PROFILE, false);
    }

    /**
     * Loads a fresh profile and treats an empty birthday string as no profile. clearProfile writes
     * an empty birthday, so this returns true right after a clear.
     */
    public static boolean isProfileEmpty(Context context) {
        PSProfile persProfile = new PSProfile(context);
        return persProfile.mBirthday.length() == 0;
    }

    /**
     * Resets the main flag to true, not to its false default, and sets the default specialization
     * to -1, which differs from the 0 returned when that key was never written.
     */
    public static final void clearFields(Context context) {
        clearProfile(context);
        setPreferenceMainProfile(context, true);
        PSPreferences.setAuthToken(context, "");
        PSPreferences.setToken(context, null);
        PSPreferences.setRegistrationComplete(context, false);
        PSPreferences.setSpecializationDefault(context, -1);
    }

    public static void clearProfile(Context context) {

        // Id -1 and sex true are the reset values; empty strings are used for the text fields.
        setPreferenceProfileId(context, -1);
        setPreferenceProfileFirstName(context, "");
        setPreferenceProfileMiddleName(context, "");
        setPreferenceProfileLastName(context, "");
        setPreferenceProfileBirthdayDate(context, "");
        setPreferenceProfileSex(context, true);
        setPreferenceProfileCountry(context, "");
        setPreferenceProfileCity(context, "");
        setPreferenceProfileLanguage(context, "");
        setPreferenceProfileContactPhoneNumber(context, "");
        setPreferenceAvatarUrl(context, "");
    }

    public static boolean isMainProfile(Context context){return getPreferenceMainProfile(context);}

    @Override
    public void initPreferenceFromJson(JSONObject jsonObject) throws JSONException {
        // The base class runs first so its fields are stored before the main-profile flag is
        // applied.
        super.initPreferenceFromJson(jsonObject);

        // A missing or JSON-null IsMainProfile leaves the stored flag unchanged; without this
        // check getBoolean would throw.
        if (!jsonObject.isNull("IsMainProfile")){
            setPreferenceMainProfile(mContext, jsonObject.getBoolean("IsMainProfile"));
        }
    }

    @Override
    public void initPreferenceFromResponse(UserProfileResponse userProfileResponse) {
        super.initPreferenceFromResponse(userProfileResponse);
        setPreferenceMainProfile(mContext, userProfileResponse.IsMainProfile);
    }

    @Override
    public void initFields() {
        // Base fields must load before the flag is read, keeping the same base-first order as the
        // init overrides.
        super.initFields();
        mIsMainProfile = getPreferenceMainProfile(mContext);
    }

}
