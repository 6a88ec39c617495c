/*
 * Keeps the app's small persistent settings in the default SharedPreferences: auth and push
 * tokens, login and registration flags, sync stamps, unread flags, badge counters and a camera
 * file name. Each setting has a pair of static getter and setter methods keyed by a private string
 * constant. Every typed getter and setter goes through the generic setValue overloads and
 * getXValue readers. These open the default preferences on each call, so nothing is cached and any
 * Context of the same app reaches the same data. Writes to the default file use commit and finish
 * before the setter returns, while calendar table stamps live in a separate named file written
 * with apply and cleared as a unit.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth.Token;

public class PSPreferences {

    /**
     * Key for the whole token serialized as JSON by setToken, while PREFERENCE_KEY_TOKEN holds
     * only its access token string, so the two are always written together.
     */
    private final static String PREFERENCE_TOKEN = "PREFERENCE_TOKEN";
    private final static String PREFERENCE_KEY_DEFAULT_PASSWORD = "PREFERENCE_KEY_DEFAULT_PASSWORD";
    private final static String PREFERENCE_KEY_TOKEN = "PREFERENCE_KEY_TOKEN";
    private static final String PREFERENCE_KEY_FIREBASE_TOKEN = "PREFERENCE_KEY_FIREBASE_TOKEN";
    private final static String PREFERENCE_KEY_REFFESH_TOKEN = "PREFERENCE_KEY_REFFESH_TOKEN";
    private static final String PREFERENCE_KEY_SAVE_LOGIN = "PREFERENCE_KEY_SAVE_LOGIN";
    private final static String PREFERENCE_KEY_SPECIALIZATION_LAST_MODIFIED = "PREFERENCE_KEY_SPECIALIZATION_LAST_MODIFIED";
    private final static String PREFERENCE_KEY_QUALIFICATION_LAST_MODIFIED = "PREFERENCE_KEY_QUALIFICATION_LAST_MODIFIED";
    private final static String PREFERENCE_KEY_SPECIALIZATION_DEFAULT = "PREFERENCE_KEY_SPECIALIZATION_DEFAULT";
    private static final String PREFERENCE_KEY_REGISTRATION_COMPLETE = "PREFERENCE_KEY_REGISTRATION_COMPLETE";
    private static final String TEMP_CAMERA_FILE_NAME = "TEMP_CAMERA_FILE_NAME";
    private static final String PREFERENCE_NEXT_DATE_SHOW_RATE_APP_DIALOG = "PREFERENCE_NEXT_DATE_SHOW_RATE_APP_DIALOG";
    private static final String PREFERENCE_FAMILY_NOTIF_COUNT = "PREFERENCE_FAMILY_NOTIF_COUNT";
    private static final String PREFERENCE_HAS_UNREADED_CONSILIUM_CREATED = "PREFERENCE_HAS_UNREADED_CONSILIUM_CREATED ";
    private static final String PREFERENCE_HAS_UNREADED_REQUEST_IN_PROGRESS = "PREFERENCE_HAS_UNREADED_REQUEST_IN_PROGRESS ";
    private static final String PREFERENCE_HAS_UNREADED_PROTOCOL = "PREFERENCE_HAS_UNREADED_PROTOCOL";
    private static final String PREFERENCE_HAS_UNREADED_CLOSED_CHAT = "PREFERENCE_HAS_UNREADED_CLOSED_CHAT ";
    private static final String PREFERENCE_HAS_UNREADED_OPENED_CHAT = "PREFERENCE_HAS_UNREADED_OPENED_CHAT ";
    /**
     * The count and family-count readers fall back to 0, but the total, in-progress and closed
     * readers fall back to -1, so an unset value there can be told apart from a stored zero.
     */
    private static final String PREFERENCE_REQUESTS_COUNT = "PREFERENCE_REQUESTS_COUNT";
    private static final String PREFERENCE_REQUESTS_TOTAL = "PREFERENCE_REQUESTS_TOTAL";
    private final static String PREFERENCE_REQUESTS_IN_PROGRESS = "PREFERENCE_REQUESTS_IN_PROGRESS";
    private final static String PREFERENCE_REQUESTS_CLOSED = "PREFERENCE_REQUESTS_CLOSED";
    private static final String USER_AUTH_LANGUAGE = "USER_AUTH_LANGUAGE";

    public static void setSpecializationDefault(Context context, long value){
        setValue(context,PREFERENCE_KEY_SPECIALIZATION_DEFAULT,value);
    }

    /**
     * Returns 0 until a default specialization has been stored.
     */
    public static long getSpecializationDefault(Context context){
        return getLongValue(context,PREFERENCE_KEY_SPECIALIZATION_DEFAULT,0);
    }

    public static void setSpecializationLastModified(Context context, String value){
        setValue(context,PREFERENCE_KEY_SPECIALIZATION_LAST_MODIFIED,value);
    }

    /**
     * Returns an empty string until a stamp has been stored; the qualification stamp below behaves
     * the same way.
     */
    public static String getSpecializationLastModified(Context context){
        return getStringValue(context,PREFERENCE_KEY_SPECIALIZATION_LAST_MODIFIED,"");
    }

    public static void setQualificationLastModified(Context context, String value){
        setValue(context,PREFERENCE_KEY_QUALIFICATION_LAST_MODIFIED,value);
    }

    public static String getQualificationLastModified(Context context){
        return getStringValue(context,PREFERENCE_KEY_QUALIFICATION_LAST_MODIFIED,"");
    }

    /**
     * registration is unboxed into the boolean overload of setValue, so passing null throws a
     * NullPointerException instead of clearing the flag.
     */
    public static void setRegistrationComplete(Context context, Boolean registration){
        setValue(context,PREFERENCE_KEY_REGISTRATION_COMPLETE,registration);
    }

    /**
     * Boxes the primitive read, which is false until the flag is stored.
     */
    public static Boolean getRegistrationComplete(Context context){
        return getBooleanValue(context,PREFERENCE_KEY_REGISTRATION_COMPLETE,false);
    }

    public static void setDefaultPassword(Context context,String value){
        setValue(context,PREFERENCE_KEY_DEFAULT_PASSWORD,value);
    }

    public static String getDefaultPassword(Context context){
        return getStringValue(context,PREFERENCE_KEY_DEFAULT_PASSWORD,"");
    }

    public static void setUserAuthLanguage(Context context,String value){
        setValue(context,USER_AUTH_LANGUAGE,value);
    }

    /**
     * Unlike the other string getters, the caller supplies the fallback returned when no language
     * has been stored.
     */
    public static String getUserAuthLanguage(Context context, String defaultValue){
        return getStringValue(context,USER_AUTH_LANGUAGE,defaultValue);
    }

    public static void setFirebaseToken(Context context, String firebaseToken) {
        setValue(context,PREFERENCE_KEY_FIREBASE_TOKEN,firebaseToken);
    }

    public static String getCurrentFirebaseToken(Context context){
        return getStringValue(context,PREFERENCE_KEY_FIREBASE_TOKEN,"");
    }

    public static void setAuthToken(Context context,String token){
        setValue(context,PREFERENCE_KEY_TOKEN,token);
    }

    /**
     * Writes two keys so that getAuthToken can return the bare access token without parsing JSON;
     * a null token blanks both keys to empty strings rather than removing them.
     */
    public static void setToken(Context context,Token token){
        if (token != null) {
            setAuthToken(context,token.access_token);
            setValue(context, PREFERENCE_TOKEN, token.toJson());
        }
        else {
            setAuthToken(context, "");
            setValue(context, PREFERENCE_TOKEN, "");
        }
    }

    public static String getAuthToken(Context context){
        return getStringValue(context,PREFERENCE_KEY_TOKEN,"");
    }

    /**
     * Always builds a new Token from the stored JSON and passes an empty string when setToken
     * never ran or was given null; what that empty input yields is decided by the Token
     * constructor.
     */
    public static Token getToken(Context context){
        return new Token(getStringValue(context, PREFERENCE_TOKEN, ""));
    }

    public static void setRefreshToken(Context context, String refreshToken){
        setValue(context,PREFERENCE_KEY_REFFESH_TOKEN,refreshToken);
    }

    public static String getCurrentRefreshToken(Context context){
        return getStringValue(context,PREFERENCE_KEY_REFFESH_TOKEN,"");
    }

    /**
     * save is unboxed into the boolean overload, so it must not be null.
     */
    public static void setSaveAuthToken(Context context, Boolean save){
        setValue(context,PREFERENCE_KEY_SAVE_LOGIN,save);
    }

    public static boolean getSaveAuthToken(Context context){
        return getBooleanValue(context,PREFERENCE_KEY_SAVE_LOGIN,false);
    }

    public static void setCameraFileName(Context context, String fileName){
        setValue(context,TEMP_CAMERA_FILE_NAME,fileName);
    }

    public static String getCameraFileName(Context context){
        return getStringValue(context,TEMP_CAMERA_FILE_NAME,"");
    }

    public static void setFamilyNotificationsCount (Context context, int count){
        setValue(context,PREFERENCE_FAMILY_NOTIF_COUNT,count);
    }

    public static void setHasUnreadedOpenedChat (Context context,boolean hasUnreaded){
        setValue(context,PREFERENCE_HAS_UNREADED_OPENED_CHAT,hasUnreaded);
    }

    public static void setHasUnreadedClosedChat (Context context,boolean hasUnreaded){
        setValue(context,PREFERENCE_HAS_UNREADED_CLOSED_CHAT,hasUnreaded);
    }

    public static void setHasUnreadedProtocol (Context context,boolean hasUnreaded){
        setValue(context,PREFERENCE_HAS_UNREADED_PROTOCOL,hasUnreaded);
    }

    public static void setHasUnreadedRequestInProgress (Context context,boolean hasUnreaded){
        setValue(context,PREFERENCE_HAS_UNREADED_REQUEST_IN_PROGRESS,hasUnreaded);
    }

    public static void setHasUnreadedConsiliumCreated (Context context,boolean hasUnreaded){
        setValue(context,PREFERENCE_HAS_UNREADED_CONSILIUM_CREATED,hasUnreaded);
    }

    /**
     * Returns 0 until a count has been stored.
     */
    public static int getFamilyNotificationsCount (Context context){
        return getIntValue(context,PREFERENCE_FAMILY_NOTIF_COUNT,0);
    }

    public static void setRequestsCount (Context context, int count){
        setValue(context,PREFERENCE_REQUESTS_COUNT,count);
    }

    public static int getRequestsCount (Context context){
        return getIntValue(context,PREFERENCE_REQUESTS_COUNT,0);
    }

    public static boolean getHasUnreadedOpenedChat (Context context){
        return getBooleanValue(context,PREFERENCE_HAS_UNREADED_OPENED_CHAT,false);
    }

    public static boolean getHasUnreadedClosedChat (Context context){
        return getBooleanValue(context,PREFERENCE_HAS_UNREADED_CLOSED_CHAT,false);
    }

    public static boolean getHasUnreadedProtocol (Context context){
        return getBooleanValue(context,PREFERENCE_HAS_UNREADED_PROTOCOL,false);
    }

    public static boolean getHasUnreadedRequestInProgress (Context context){
        return getBooleanValue(context,PREFERENCE_HAS_UNREADED_REQUEST_IN_PROGRESS,false);
    }

    public static boolean getHasUnreadedConsiliumCreated (Context context){
        return getBooleanValue(context,PREFERENCE_HAS_UNREADED_CONSILIUM_CREATED,false);
    }

    public static void setPreferenceRequestsTotal (Context context,int value){
        setValue(context,PREFERENCE_REQUESTS_TOTAL,value);
    }

    public static int getPreferenceRequestsTotal( Context context){
        return getIntValue(context,PREFERENCE_REQUESTS_TOTAL,-1);
    }

    public static void setPreferenceInProgressCount (Context context,int value){
        setValue(context,PREFERENCE_REQUESTS_IN_PROGRESS,value);
    }

    public static int getPreferenceInProgressCount( Context context){
        return getIntValue(context,PREFERENCE_REQUESTS_IN_PROGRESS,-1);
    }

    public static void setPreferenceClosedCount (Context context,int value){
        setValue(context,PREFERENCE_REQUESTS_CLOSED,value);
    }

    public static int getPreferenceClosedCount( Context context){
        return getIntValue(context,PREFERENCE_REQUESTS_CLOSED,-1);
    }

    /**
     * date is unboxed into the long overload of setValue, so it must not be null.
     */
    public static void setNextDateShowRateAppDialog(Context context, Long date){
        setValue(context,PREFERENCE_NEXT_DATE_SHOW_RATE_APP_DIALOG,date);
    }

    /**
     * Returns -1, boxed, until a date is stored, which lets callers tell an unset date from a real
     * one.
     */
    public static Long getNextDateShowRateAppDialog(Context context){
        return getLongValue(context,PREFERENCE_NEXT_DATE_SHOW_RATE_APP_DIALOG,-1);
    }

    /**
     * Вспомогательный метод для записи в SharedPreferences
     */
    public static void setValue(Context context, String sKey, String sData) {
        // Each setValue overload fetches the default preferences afresh and uses commit, which
        // writes to disk synchronously on the calling thread before returning; its boolean success
        // result is ignored.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(sKey, sData);
        editor.commit();
    }

    public static void setValue(Context context, String sKey, boolean sData) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(sKey, sData);
        editor.commit();
    }

    public static void setValue(Context context, String sKey, long sData) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(sKey, sData);
        editor.commit();
    }

    public static void setValue(Context context, String sKey, int sData) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(sKey, sData);
        editor.commit();
    }

    public static void setValue(Context context, String sKey, float sData) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat(sKey, sData);
        editor.commit();
    }

    /**
     * Joins the integers into one string with a semicolon after each one, so [3, 7] becomes "3;7;"
     * and an empty list becomes ""; sData and every element must be non-null, and splitting the
     * stored text on ';' leaves an empty last piece.
     */
    public static void setValue(Context context, String sKey, ArrayList<Integer> sData) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        String data = "";
        for (int i = 0; i < sData.size(); i++) {
            data += sData.get(i).toString() + ";";
        }
        editor.putString(sKey, data);
        editor.commit();
    }

    /**
     * Вспомогательный метод для получения значений из SharedPreferences
     */
    public static boolean getBooleanValue(Context context,String sKey, boolean sDefVal) {
        // The readers also open the default preferences on each call, and the framework throws
        // ClassCastException if a key was stored under another type, so each key must always use
        // the same setter overload, for example int for the request counters.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(sKey, sDefVal);
    }

    public static String getStringValue(Context context,String sKey, String sDefVal) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(sKey, sDefVal);
    }

    public static int getIntValue(Context context,String sKey, int sDefVal) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(sKey, sDefVal);
    }

    public static long getLongValue(Context context,String sKey, long sDefVal) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(sKey, sDefVal);
    }

    public static float getFloatValue(Context context,String sKey, float sDefVal) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(sKey, sDefVal);
    }

    // префы для обновления календаря
    private static final String PREFERENCES_NAME_EVENTS   = "TCalendarEvents" + "_preferences";

    /**
     * Reads from a separate private preferences file rather than the default one, keyed by table
     * name, and returns null, not an empty string, when that table has no stamp.
     */
    public static String getEventsTableLastModifiedByKey(Context ctx, String tableName) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_NAME_EVENTS, ctx.MODE_PRIVATE);
        return prefs.getString(tableName, null);
    }

    /**
     * apply queues the disk write asynchronously, unlike commit in setValue, but the new value is
     * visible to getEventsTableLastModifiedByKey at once.
     */
    public static void setEventsTableLastModifiedByKey(Context ctx, String tableName, String lastModified) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_NAME_EVENTS, ctx.MODE_PRIVATE);
        prefs.edit().putString(tableName, lastModified).apply();

    }

    /**
     * Removes every table stamp in the calendar file only; the default preferences, including the
     * specialization and qualification stamps, are left untouched.
     */
    public static void clearEventsTableLastModified(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_NAME_EVENTS, ctx.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }
}
