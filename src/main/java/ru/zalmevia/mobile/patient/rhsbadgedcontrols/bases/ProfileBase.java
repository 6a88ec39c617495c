/*
 * Caches a user profile in key-value preferences and mirrors it in public fields. Each constructor
 * that takes a payload first writes that payload's values through the static setters. It then
 * calls initFields, which reads every key back through the static getters, so the fields reflect
 * what is stored rather than the payload itself. Keys the payload skips keep their earlier stored
 * value, or the getter's default when nothing was ever written. The static accessors need only a
 * Context and can read or write a single value without building an object.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.UserProfileResponse;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSPreferencesUtils;

public class ProfileBase implements IProfileBase {
    /**
     * Preference keys, one per profile value. These strings are what is saved on the device, so
     * changing any of them makes previously stored values unreachable.
     */
    private static final String PREFERENCE_PROFILE_ID = "PREFERENCE_PROFILE_ID";
    private static final String PREFERENCE_PROFILE_FIRST_NAME = "PREFERENCE_PROFILE_FIRST_NAME";
    private static final String PREFERENCE_PROFILE_MIDDLE_NAME = "PREFERENCE_PROFILE_MIDDLE_NAME";
    private static final String PREFERENCE_PROFILE_LAST_NAME = "PREFERENCE_PROFILE_LAST_NAME";
    private static final String PREFERENCE_PROFILE_BIRTHDAY_DATE = "PREFERENCE_PROFILE_BIRTHDAY_DATE";
    private static final String PREFERENCE_PROFILE_SEX = "PREFERENCE_PROFILE_SEX";
    /**
     * The stored key string has a double underscore, unlike the constant's name. The literal, not
     * the name, must stay as it is for saved data to keep being read.
     */
    private static final String PREFERENCE_PROFILE_COUNTRY = "PREFERENCE_PROFILE__COUNTRY";
    private static final String PREFERENCE_PROFILE_CITY = "PREFERENCE_PROFILE_CITY";
    private static final String PREFERENCE_PROFILE_LANGUAGE = "PREFERENCE_PROFILE_LANGUAGE";
    private static final String PREFERENCE_PROFILE_CONTACT_PHONE_NUMBER = "PREFERENCE_PROFILE_CONTACT_PHONE_NUMBER";
    private static final String PREFERENCE_PROFILE_AVATAR_URL = "PREFERENCE_PROFILE_AVATAR_URL";
    /**
     * Filled only by initFields. The constructor without a context leaves them at Java defaults (0
     * and null).
     */
    public long mId;
    public String mFirstName;
    public String mMiddleName;
    public String mLastName;
    public String mBirthday;
    /**
     * Boxed Boolean, but initFields always assigns it from a getter that falls back to false when
     * nothing is stored.
     */
    public Boolean mSex;
    public String mCountry;
    public String mCity;
    public String mLanguage;
    public String mContactPhoneNumber;
    public String mAvatarUrl;

    /**
     * Passed to every preference read and write that the instance methods make.
     */
    protected Context mContext;

    /**
     * Leaves mContext null and every field at its Java default.
     */
    public ProfileBase(){};

    public ProfileBase(Context context){
        mContext = context;

        initFields();
    }

    /**
     * If any JSON read throws, the exception is printed and swallowed and initFields is skipped,
     * so the fields stay at their defaults. Values written before the failure remain stored. For
     * example, a payload without "Id" fails on the first read and stores nothing.
     */
    public ProfileBase(Context context, JSONObject response) {
        mContext = context;

        try {
            initPreferenceFromJson(response);
            initFields();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Protected, so only subclasses or same-package code can build a profile from a typed
     * response.
     */
    protected ProfileBase(Context context,UserProfileResponse response) {
        mContext = context;

        initPreferenceFromResponse(response);
        initFields();
    }

    /**
     * Writes every value without a null check, so a null in the response is passed on to the store
     * for that key. Only Sex is guarded: a null Boolean is skipped, leaving the previously stored
     * Sex in place.
     */
    public void initPreferenceFromResponse(UserProfileResponse response)
    {
        setPreferenceProfileId(mContext, response.Id);
        setPreferenceProfileFirstName(mContext, response.FirstName);
        setPreferenceProfileMiddleName(mContext, response.MiddleName);
        setPreferenceProfileLastName(mContext, response.LastName);
        setPreferenceProfileBirthdayDate(mContext, response.Birthday);
        if (response.Sex != null) {
            setPreferenceProfileSex(mContext, response.Sex);
        }
        setPreferenceProfileCountry(mContext, response.Country);
        setPreferenceProfileCity(mContext, response.City);
        setPreferenceProfileLanguage(mContext, response.Language);
        setPreferenceProfileContactPhoneNumber(mContext, response.ContactPhoneNumber);
        setPreferenceAvatarUrl(mContext, response.AvatarUrl);
    }

    public void initPreferenceFromJson(JSONObject response) throws JSONException {
        // getLong throws JSONException when "Id" is absent or not numeric, which aborts the whole
        // import before any other key is written.
        setPreferenceProfileId(mContext, response.getLong("Id"));

        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // leaves the old stored first name untouched. Every string field below follows the same
        // pattern.
        if (!response.isNull("FirstName")) {
            setPreferenceProfileFirstName(mContext, response.getString("FirstName"));
        }

        if (!response.isNull("MiddleName")) {
            setPreferenceProfileMiddleName(mContext, response.getString("MiddleName"));
        }

        if (!response.isNull("LastName")) {
            setPreferenceProfileLastName(mContext, response.getString("LastName"));
        }

        if (!response.isNull("Birthday")) {
            setPreferenceProfileBirthdayDate(mContext, response.getString("Birthday"));
        }

        // Sex has no isNull guard, so getString throws when the key is missing. A JSON null, which
        // getString renders as "null", is stored as true; otherwise getBoolean accepts a boolean
        // or the strings "true"/"false". For example, {"Sex": null} stores true and {"Sex": false}
        // stores false.
        setPreferenceProfileSex(mContext, response.getString("Sex").equals("null")
                ? true
                : response.getBoolean("Sex"));

        if (!response.isNull("Country")) {
            setPreferenceProfileCountry(mContext, response.getString("Country"));
        }

        if (!response.isNull("City")) {
            setPreferenceProfileCity(mContext, response.getString("City"));
        }

        if (!response.isNull("Language")) {
            setPreferenceProfileLanguage(mContext, response.getString("Language"));
        }

        if (!response.isNull("ContactPhoneNumber")) {
            setPreferenceProfileContactPhoneNumber(mContext, response.getString("ContactPhoneNumber"));
        }

        if (!response.isNull("AvatarUrl")) {
            setPreferenceAvatarUrl(mContext, response.getString("AvatarUrl"));
        }
    }

    /**
     * Reads every key through the static getters, so the profile must be stored first. Keys never
     * written yield -1 for the id, "" for strings and false for Sex.
     */
    public void initFields()
    {
        mId = getPreferenceProfileId(mContext);
        mFirstName = getPreferenceProfileFirstName(mContext);
        mMiddleName = getPreferenceProfileMiddleName(mContext);
        mLastName = getPreferenceProfileLastName(mContext);
        mBirthday = getPreferenceProfileBirthdayDate(mContext);
        mSex = getPreferenceProfileSex(mContext);
        mCountry = getPreferenceProfileCountry(mContext);
        mCity = getPreferenceProfileCity(mContext);
        mLanguage = getPreferenceProfileLanguage(mContext);
        mContactPhoneNumber = getPreferenceProfileContactPhoneNumber(mContext);
        mAvatarUrl = getPreferenceAvatarUrl(mContext);
    }

    public static void setPreferenceProfileId(Context context, long value) {
        PSPreferencesUtils.setValue(context,
                PREFERENCE_PROFILE_ID,
                value);
    }

    /**
     * Returns -1 when no id has been stored.
     */
    public static long getPreferenceProfileId(Context context) {
        return PSPreferencesUtils.getLongValue(context,
                PREFERENCE_PROFILE_ID,
                -1l);
    }

    public static void setPreferenceProfileFirstName(Context context, String value) {
        PSPreferencesUtils.setValue(context,
                PREFERENCE_PROFILE_FIRST_NAME,
                value);
    }

    public static String getPreferenceProfileFirstName(Context context) {
        return PSPreferencesUtils.getStringValue(context,
                PREFERENCE_PROFILE_FIRST_NAME,
                "");
    }

    public static void setPreferenceProfileMiddleName(Context context, String value) {
        PSPreferencesUtils.setValue(context,
                PREFERENCE_PROFILE_MIDDLE_NAME,
                value);
    }

    public static String getPreferenceProfileMiddleName(Context context) {
        return PSPreferencesUtils.getStringValue(context,
                PREFERENCE_PROFILE_MIDDLE_NAME,
                "");
    }

    public static void setPreferenceProfileLastName(Context context, String value) {
        PSPreferencesUtils.setValue(context,
                PREFERENCE_PROFILE_LAST_NAME,
                value);
    }

    public static String getPreferenceProfileLastName(Context context) {
        return PSPreferencesUtils.getStringValue(context,
                PREFERENCE_PROFILE_LAST_NAME,
                "");
    }

    public static void setPreferenceProfileBirthdayDate(Context context, String value) {
        PSPreferencesUtils.setValue(context,
                PREFERENCE_PROFILE_BIRTHDAY_DATE,
                value);
    }

    public static String getPreferenceProfileBirthdayDate(Context context) {
        return PSPreferencesUtils.getStringValue(context,
                PREFERENCE_PROFILE_BIRTHDAY_DATE,
                "");
    }

    public static void setPreferenceProfileSex(Context context, Boolean value) {
        PSPreferencesUtils.setValue(context,
                PREFERENCE_PROFILE_SEX,
                value);
    }

    /**
     * Falls back to false, so an absent value and a stored false read the same.
     */
    public static Boolean getPreferenceProfileSex(Context context) {
        return PSPreferencesUtils.getBooleanValue(context,
                PREFERENCE_PROFILE_SEX,
                false);
    }

    public static void setPreferenceProfileCountry(Context context, String value) {
        PSPreferencesUtils.setValue(context,
                PREFERENCE_PROFILE_COUNTRY,
                value);
    }

    public static String getPreferenceProfileCountry(Context context) {
        return PSPreferencesUtils.getStringValue(context,
                PREFERENCE_PROFILE_COUNTRY,
                "");
    }

    public static void setPreferenceProfileCity(Context context, String value) {
        PSPreferencesUtils.setValue(context,
                PREFERENCE_PROFILE_CITY,
                value);
    }

    public static String getPreferenceProfileCity(Context context) {
        return PSPreferencesUtils.getStringValue(context,
                PREFERENCE_PROFILE_CITY,
                "");
    }

    public static void setPreferenceProfileLanguage(Context context, String value) {
        PSPreferencesUtils.setValue(context,
                PREFERENCE_PROFILE_LANGUAGE,
                value);
    }

    public static String getPreferenceProfileLanguage(Context context) {
        return PSPreferencesUtils.getStringValue(context,
                PREFERENCE_PROFILE_LANGUAGE,
                "");
    }

    public static void setPreferenceProfileContactPhoneNumber(Context context, String value) {
        PSPreferencesUtils.setValue(context,
                PREFERENCE_PROFILE_CONTACT_PHONE_NUMBER,
                value);
    }

    public static String getPreferenceProfileContactPhoneNumber(Context context) {
        return PSPreferencesUtils.getStringValue(context,
                PREFERENCE_PROFILE_CONTACT_PHONE_NUMBER,
                "");
    }

    public static void setPreferenceAvatarUrl(Context context, String value) {
        PSPreferencesUtils.setValue(context,
                PREFERENCE_PROFILE_AVATAR_URL,
                value);
    }

    public static String getPreferenceAvatarUrl(Context context) {
        return PSPreferencesUtils.getStringValue(context,
                PREFERENCE_PROFILE_AVATAR_URL,
                "");
    }
}
