/*
 * Central settings object for the API layer. Per-instance fields hold the service and file
 * endpoints, the Android context and the PubNub keys. The constructor fills in default values for
 * both endpoints. Static fields hold the app type, token, language (default ru-RU), active profile
 * and loader class, so every configuration and every controller built from one sees the same
 * values.
 */
package ru.zalmevia.mobile.patient.api.RHSConfigurations;

import android.content.Context;

import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSLoaderModule.ILoader;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth.Token;

public class RHSConfiguration {

    private String mEndPoint;
    private String mFileEndPoint;
    private Context mContext;
    /**
     * The static fields below are shared by all instances, so a change made through any
     * configuration object is visible everywhere.
     */
    private static String mAppType;
    private static Token mToken;
    private static String mSelectedLanguage = "ru-RU";
    private static Long mActiveProfile;
    private static Class<? extends ILoader> mLoaderClass;
    private PubnubConfiguration mPubnub;

    public static void setAppType(String appType) {
        mAppType = appType;
    }

    public static String getAppType() {return mAppType; }

    public static String getSelectedLanguage() { return mSelectedLanguage; }

    public static void setSelectedLanguage(String selectedLanguage) { mSelectedLanguage = selectedLanguage; }

    public static Token getToken() {
        return mToken;
    }

    /**
     * The token is stored before the listener registered on RHSJavaApi is notified, so the
     * listener already sees the new value through getToken. A null token is stored and passed on
     * the same way.
     */
    public static void setToken(Token token) {
        mToken = token;
        if (RHSJavaApi.OnTokenChangeEventListener != null) {
            RHSJavaApi.OnTokenChangeEventListener.OnChange(token);
        }
    }

    public static Long getActiveProfile() {
        return mActiveProfile;
    }

    public static void setActiveProfile(Long profile) {
        mActiveProfile = profile;
    }

    /**
     * Only the two endpoints get values here. The context and PubNub settings start out null, and
     * the static state is left untouched.
     */
    public RHSConfiguration() {
        mEndPoint = "https://service.example:9000/tmc/app/api/";
        mFileEndPoint = "https://service.example:9000/RHSFileServer/api/";
    }

    public String getFileEndPoint() {
        return mFileEndPoint;
    }

    public void setFileEndPoint(String fileEndPoint) {
        mFileEndPoint = fileEndPoint;
    }

    public String getEndPoint() {
        return mEndPoint;
    }

    public void setEndPoint(String endPoint) {
        mEndPoint = endPoint;
    }

    public static Class<? extends ILoader> getLoaderClass() {
        return mLoaderClass;
    }

    /**
     * This instance setter writes a static field, so it replaces the loader class for every
     * configuration.
     */
    public void setLoaderClass(Class<? extends ILoader> loaderClass) {
        mLoaderClass = loaderClass;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public PubnubConfiguration getPubnub() {
        return mPubnub;
    }

    public void setPubnub(PubnubConfiguration pubnub) {
        mPubnub = pubnub;
    }
}
