/*
 * Pairs a profile id with a contact phone number and flattens them into a string map under
 * ProfileId and ContactPhoneNumber. VerifyUserContactPhoneNumber uses the same two keys and adds a
 * code.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.UserProfile;

import androidx.annotation.StringDef;

import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

public class UserContactPhoneNumber extends RequestModelBase {

    /**
     * Primitive long, so it always reaches putIfNotNull non-null, zero if the caller passed zero.
     */
    public long ProfileId;
    public String ContactPhoneNumber;

    public UserContactPhoneNumber(long profileId, String contactPhoneNumber) {
        super();
        ProfileId = profileId;
        ContactPhoneNumber = contactPhoneNumber;
    }

    @Override
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        putIfNotNull(params, Keys.profileId, ProfileId);
        putIfNotNull(params, Keys.contactPhoneNumber, ContactPhoneNumber);
        return params;
    }

    @StringDef({Keys.profileId, Keys.contactPhoneNumber})
    private @interface Keys {
        String profileId = "ProfileId";
        String contactPhoneNumber = "ContactPhoneNumber";
    }
}
