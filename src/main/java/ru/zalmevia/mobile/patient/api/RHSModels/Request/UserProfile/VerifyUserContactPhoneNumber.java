/*
 * Carries a verification code together with the profile id and phone number it belongs to, and
 * flattens them into a string map. The ProfileId and ContactPhoneNumber keys match those of
 * UserContactPhoneNumber, with VerifyCode added.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.UserProfile;

import androidx.annotation.StringDef;

import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

public class VerifyUserContactPhoneNumber extends RequestModelBase {
    public String VerifyCode;
    /**
     * Primitive long, so putIfNotNull always receives a non-null value for it.
     */
    public long ProfileId;
    public String ContactPhoneNumber;

    /**
     * The code comes first here, before the profile id and phone number, unlike the two-argument
     * order of UserContactPhoneNumber.
     */
    public VerifyUserContactPhoneNumber(String verifyCode, long profileId, String contactPhoneNumber) {
        super();
        VerifyCode = verifyCode;
        ProfileId = profileId;
        ContactPhoneNumber = contactPhoneNumber;
    }

    @Override
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        putIfNotNull(params, Keys.verifyCode, VerifyCode);
        putIfNotNull(params, Keys.profileId, ProfileId);
        putIfNotNull(params, Keys.contactPhoneNumber, ContactPhoneNumber);
        return params;
    }

    @StringDef({Keys.verifyCode, Keys.profileId, Keys.contactPhoneNumber})
    private @interface Keys {
        String verifyCode = "VerifyCode";
        String profileId = "ProfileId";
        String contactPhoneNumber = "ContactPhoneNumber";
    }
}
