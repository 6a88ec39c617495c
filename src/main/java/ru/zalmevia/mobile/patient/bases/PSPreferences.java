/*
 * Reads and writes app settings, auth tokens and sync markers as single entries in a key-value
 * store reached through PSPreferencesUtils, one key constant per value. Each getter passes a fixed
 * default that is returned when its key was never written, so callers can tell first use apart
 * from a stored value. Tokens are kept under two keys: the access token on its own and the whole
 * Token as JSON, and setToken writes both together so they stay in step. Apart from that pair,
 * every accessor touches only its own key, and calls need no particular order.
 */
package ru.zalmevia.mobile.patient.bases;

import android.content.Context;

import java.util.ArrayList;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth.Token;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSPreferencesUtils;

/**
 * Static-only holder; every method takes the Context that PSPreferencesUtils needs to reach the
 * store.
 */
public class PSPreferences {

    /**
     * The key strings are the stored entry names, so changing any of them orphans values already
     * saved under the old name.
     */
    private final static String PREFERENCE_KEY_PASSWORD_CHANGED = "PREFERENCE_KEY_PASSWORD_CHANGED";
    private final static String PREFERENCE_KEY_DEFAULT_PASSWORD = "PREFERENCE_KEY_DEFAULT_PASSWORD";
    private final static String PREFERENCE_KEY_REGISTRATION_COMPLETE = "PREFERENCE_KEY_REGISTRATION_COMPLETE";

    private final static String PREFERENCE_KEY_SPECIALIZATION_LAST_MODIFIED = "PREFERENCE_KEY_SPECIALIZATION_LAST_MODIFIED";
    private final static String PREFERENCE_KEY_QUALIFICATION_LAST_MODIFIED = "PREFERENCE_KEY_QUALIFICATION_LAST_MODIFIED";
    private final static String PREFERENCE_KEY_NOTIFICATION_LAST_MODIFIED = "PREFERENCE_KEY_NOTIFICATION_LAST_MODIFIED";

    private final static String PREFERENCE_KEY_SPECIALIZATION_DEFAULT = "PREFERENCE_KEY_SPECIALIZATION_DEFAULT";

    /**
     * Holds only the access token string, while PREFERENCE_TOKEN holds the full Token serialized
     * by toJson.
     */
    private final static String PREFERENCE_KEY_TOKEN = "PREFERENCE_KEY_TOKEN";
    private final static String PREFERENCE_TOKEN = "PREFERENCE_TOKEN";
    /**
     * Used as is by both refresh-token accessors; the string must stay exactly like this to find
     * saved values.
     */
    private final static String PREFERENCE_KEY_REFFESH_TOKEN = "PREFERENCE_KEY_REFFESH_TOKEN";
    private static final String PREFERENCE_KEY_SAVE_LOGIN = "PREFERENCE_KEY_SAVE_LOGIN";
    private static final String TEMP_CAMERA_FILE_NAME = "TEMP_CAMERA_FILE_NAME";
    private static final String USER_AUTH_LANGUAGE = "USER_AUTH_LANGUAGE";
    private static final String PREFERENCE_FIRST_LAUNCH = "PREFERENCE_FIRST_LAUNCH";
    private static final String PREFERENCE_KEY_ASK_PROTECTED = "PREFERENCE_KEY_ASK_PROTECTED";
    private static final String PREFERENCE_KEY_ASK_PROTECTED_PART_2 = "PREFERENCE_KEY_ASK_PROTECTED_PART_2";
    private static final String PREFERENCE_KEY_FAMILY = "PREFERENCE_KEY_FAMILY";
    private static final String PREFERENCE_KEY_FIREBASE_TOKEN = "PREFERENCE_KEY_FIREBASE_TOKEN";

    public static void setSpecializationDefault(Context context, long specializationId) {
        PSPreferencesUtils.setValue(context, PREFERENCE_KEY_SPECIALIZATION_DEFAULT, specializationId);
    }

    /**
     * Returns 0 when nothing was stored, but PSProfile.clearFields writes -1, so callers see 0
     * before the first set and -1 after a logout-style clear.
     */
    public static long getSpecializationDefault(Context context) {
        return PSPreferencesUtils.getLongValue(context, PREFERENCE_KEY_SPECIALIZATION_DEFAULT, 0L);
    }


    public static void setSpecializationLastModified(Context context, String lastModified) {
        PSPreferencesUtils.setValue(context, PREFERENCE_KEY_SPECIALIZATION_LAST_MODIFIED, lastModified);
    }

    public static String getSpecializationLastModified(Context context) {
        // An empty string means no last-modified marker has been saved yet for specializations;
        // the qualification and notification markers below follow the same rule.
        return PSPreferencesUtils.getStringValue(context, PREFERENCE_KEY_SPECIALIZATION_LAST_MODIFIED, "");
    }

    public static void setQualificationLastModified(Context context, String lastModified) {
        PSPreferencesUtils.setValue(context, PREFERENCE_KEY_QUALIFICATION_LAST_MODIFIED, lastModified);
    }


    public static String getQualificationLastModified(Context context) {
        return PSPreferencesUtils.getStringValue(context, PREFERENCE_KEY_QUALIFICATION_LAST_MODIFIED, "");
    }

    public static void setNotificationLastModified(Context context, String lastModified) {
        PSPreferencesUtils.setValue(context, PREFERENCE_KEY_NOTIFICATION_LAST_MODIFIED, lastModified);
    }


    public static String getNotificationLastModified(Context context) {
        return PSPreferencesUtils.getStringValue(context, PREFERENCE_KEY_NOTIFICATION_LAST_MODIFIED, "");
    }

    public static void setRegistrationComplete(Context context, Boolean isComplete) {
        // Unboxing the Boolean means a null argument throws NullPointerException; the same holds
        // for every Boolean setter here.
        PSPreferencesUtils.setValue(context, PREFERENCE_KEY_REGISTRATION_COMPLETE, isComplete.booleanValue());
    }

    public static Boolean getRegistrationComplete(Context context) {
        return PSPreferencesUtils.getBooleanValue(context, PREFERENCE_KEY_REGISTRATION_COMPLETE, false);
    }

    public static void setPasswordChanged(Context context, Boolean isChanged) {
        PSPreferencesUtils.setValue(context, PREFERENCE_KEY_PASSWORD_CHANGED, isChanged.booleanValue());
    }

    public static Boolean getPasswordChanged(Context context) {
        // Unlike the other flags this defaults to true, so a device that never wrote the key reads
        // as password already changed.
        return PSPreferencesUtils.getBooleanValue(context, PREFERENCE_KEY_PASSWORD_CHANGED, true);
    }

    public static void setDefaultPassword(Context context, String defaultPassword) {
        PSPreferencesUtils.setValue(context, PREFERENCE_KEY_DEFAULT_PASSWORD, defaultPassword);
    }

    public static String getDefaultPassword(Context context) {
        return PSPreferencesUtils.getStringValue(context, PREFERENCE_KEY_DEFAULT_PASSWORD, "");
    }

    public static void setUserAuthLanguage(Context context, String userAuthLanguage) {
        PSPreferencesUtils.setValue(context, USER_AUTH_LANGUAGE, userAuthLanguage);
    }

    /**
     * The caller chooses the fallback language, which comes back unchanged when none was saved.
     */
    public static String getUserAuthLanguage(Context context, String defLanguage) {
        return PSPreferencesUtils.getStringValue(context, USER_AUTH_LANGUAGE, defLanguage);
    }

    public static void setAuthToken(Context context, String auth_token) {

        PSPreferencesUtils.setValue(context, PREFERENCE_KEY_TOKEN, auth_token);
    }

    /**
     * Writes the access token and the JSON form in one call; a null token blanks both keys with
     * empty strings rather than leaving stale values behind.
     */
    public static void setToken(Context context, Token token) {

        if (token != null) {
            setAuthToken(context, token.access_token);
            PSPreferencesUtils.setValue(context, PREFERENCE_TOKEN, token.toJson());
        } else {
            setAuthToken(context, "");
            PSPreferencesUtils.setValue(context, PREFERENCE_TOKEN, "");
        }

    }

    public static String getAuthToken(Context context) {
        return PSPreferencesUtils.getStringValue(context, PREFERENCE_KEY_TOKEN, "");
    }

    /**
     * Always builds a new Token, even from the empty string left by setToken(null), so the result
     * is never null and callers must inspect its contents instead.
     */
    public static Token getToken(Context context) {
        String tokenString = PSPreferencesUtils.getStringValue(context, PREFERENCE_TOKEN, "");
        return new Token(tokenString);
    }

    public static void setRefreshToken(Context context, String auth_token) {
        PSPreferencesUtils.setValue(context, PREFERENCE_KEY_REFFESH_TOKEN, auth_token);
    }

    public static String getCurrentRefreshToken(Context context) {
        return PSPreferencesUtils.getStringValue(context, PREFERENCE_KEY_REFFESH_TOKEN, "");
    }


    /**
     * Stored separately from the auth tokens and not touched by setToken, so clearing the login
     * leaves it in place.
     */
    public static void setFirebaseToken(Context context, String auth_token) {
        PSPreferencesUtils.setValue(context, PREFERENCE_KEY_FIREBASE_TOKEN, auth_token);
    }

    public static String getCurrentFirebaseToken(Context context) {
        return PSPreferencesUtils.getStringValue(context, PREFERENCE_KEY_FIREBASE_TOKEN, "");
    }

    public static void setSaveAuthToken(Context context, Boolean isSave) {
        PSPreferencesUtils.setValue(context, PREFERENCE_KEY_SAVE_LOGIN, isSave.booleanValue());
    }

    public static boolean getSaveAuthToken(Context context) {
        return PSPreferencesUtils.getBooleanValue(context, PREFERENCE_KEY_SAVE_LOGIN, false);
    }

    public static void setCameraFileName(Context context, String fileName) {
        PSPreferencesUtils.setValue(context, TEMP_CAMERA_FILE_NAME, fileName);
    }

    public static String getCameraFileName(Context context) {
        return PSPreferencesUtils.getStringValue(context, TEMP_CAMERA_FILE_NAME, "");
    }

    /**
     * Writes false, and the getter defaults to true: getFirstLaunched returns true until this is
     * first called and false from then on.
     */
    public static void setFirstLaunched(Context context) {
        PSPreferencesUtils.setValue(context, PREFERENCE_FIRST_LAUNCH, false);
    }

    public static boolean getFirstLaunched(Context context) {
        return PSPreferencesUtils.getBooleanValue(context, PREFERENCE_FIRST_LAUNCH, true);
    }

    public static void setAskedProtectApp(Context context, Boolean asked) {
        PSPreferencesUtils.setValue(context, PREFERENCE_KEY_ASK_PROTECTED, asked.booleanValue());
    }

    public static boolean getAskedProtectApp(Context context) {
        return PSPreferencesUtils.getBooleanValue(context, PREFERENCE_KEY_ASK_PROTECTED, false);
    }

    /**
     * Separate key from the first ask flag, so each of the two prompts is tracked on its own.
     */
    public static boolean getAskedProtectAppPart2(Context context) {
        return PSPreferencesUtils.getBooleanValue(context, PREFERENCE_KEY_ASK_PROTECTED_PART_2, false);
    }

    public static void setAskedProtectAppPart2(Context context, Boolean asked) {
        PSPreferencesUtils.setValue(context, PREFERENCE_KEY_ASK_PROTECTED_PART_2, asked.booleanValue());
    }

    public static void setPreferenceKeyFamily(Context context, ArrayList<String> val) {
        PSPreferencesUtils.setValue(context, PREFERENCE_KEY_FAMILY, val);
    }

    /**
     * Stores an empty list instead of removing the key, so the getter returns an empty list either
     * way.
     */
    public static void setPreferenceKeyFamilyClear(Context context) {
        PSPreferencesUtils.setValue(context, PREFERENCE_KEY_FAMILY, new ArrayList<String>());
    }

    /**
     * Falls back to a fresh empty list, so callers never receive null for a key that was never
     * written.
     */
    public static ArrayList<String> getPreferenceKeyFamily(Context context) {
        return PSPreferencesUtils.getStringSet(context, PREFERENCE_KEY_FAMILY, new ArrayList<String>());
    }


}
