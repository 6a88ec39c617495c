/*
 * Plain data holder for a person's profile: public name, avatar, location, language, phone, sex
 * and birthday fields plus a numeric id, with a protected context for subclasses.
 */
package ru.zalmevia.mobile.webrtc.bases;

import android.content.Context;

public class ProfileBase {
    protected Context mContext;

    public String mFirstName;
    public String mMiddleName;
    public String mLastName;
    public String mAvatarUrl;

    public String mCountry;
    public String mCity;
    public String mLanguage;
    public String mContactPhoneNumber;
    public Boolean mSex;
    public String mBirthday;

    public long mId;
}
