/*
 * Holds a short user profile (ids, name parts, birthday, sex, avatar, phone-validity flag) and
 * converts it to and from JSON, or builds it from a consultation Doctor or Patient. parseModel
 * reads each field from a JSON string through the base class helpers. toJson writes the fields
 * back under the same keys. createModel lets the base class build a new instance from a string
 * through the string constructor.
 */
package ru.zalmevia.mobile.webrtc.models.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.webrtc.models.Consultation.Doctor;
import ru.zalmevia.mobile.webrtc.models.Consultation.Patient;
import ru.zalmevia.mobile.webrtc.models.ResponseModelBase;

public class UserProfileShortInfo extends ResponseModelBase {

    /**
     * Id and UserId are primitive longs, so they default to 0 and toJson always passes them on;
     * the boxed Boolean and the String fields can stay null.
     */
    public long Id;
    public String FirstName;
    public String MiddleName;
    public String LastName;
    public String Birthday;
    public Boolean Sex;
    public long UserId;
    public String Avatar;
    public Boolean IsPhoneNumberValid;

    public UserProfileShortInfo() {

    }

    /**
     * A Doctor supplies a single id, so it fills both Id and UserId; IsPhoneNumberValid is left
     * null here and in the Patient constructor.
     */
    public UserProfileShortInfo(Doctor user) {
        this.Id = user.getId();
        this.UserId = user.getId();
        this.FirstName = user.getFirstName();
        this.MiddleName = user.getMiddleName();
        this.LastName = user.getLastName();
        this.Birthday = user.getBirthDate();
        this.Sex = user.getSex();
        this.Avatar = user.getAvatarUrl();

    }

    /**
     * Unlike the Doctor form, the profile id and the user id come from separate getters.
     */
    public UserProfileShortInfo(Patient user) {
        this.Id = user.getId();
        this.UserId = user.getUserId();
        this.FirstName = user.getFirstName();
        this.MiddleName = user.getMiddleName();
        this.LastName = user.getLastName();
        this.Birthday = user.getBirthDate();
        this.Sex = user.getSex();
        this.Avatar = user.getAvatarUrl();
    }

    public UserProfileShortInfo(String json) {
        super(json);
    }

    @Override
    public void parseModel(String json) {
        // If the JSON is malformed the exception is printed and swallowed: fields read before the
        // failure keep their new values, and the rest keep whatever they held.
        try {
            JSONObject jObject = new JSONObject(json);
            this.Id = getLong(jObject, "Id");
            this.FirstName = getString(jObject, "FirstName");
            this.MiddleName = getString(jObject, "MiddleName");
            this.LastName = getString(jObject, "LastName");
            this.Birthday = getString(jObject, "Birthday");
            this.Sex = getBoolean(jObject, "Sex");
            this.UserId = getLong(jObject, "UserId");
            this.Avatar = getString(jObject, "Avatar");
            this.IsPhoneNumberValid = getBoolean(jObject, "IsPhoneNumberValid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String json) {
        return new UserProfileShortInfo(json);
    }

    /**
     * The keys match those read in parseModel, so this output can be fed back through the string
     * constructor.
     */
    @Override
    public String toJson() {
        JSONObject jObject = new JSONObject();
        putIfNotNull(jObject, "Id", Id);
        putIfNotNull(jObject, "FirstName", FirstName);
        putIfNotNull(jObject, "MiddleName", MiddleName);
        putIfNotNull(jObject, "LastName", LastName);
        putIfNotNull(jObject, "Birthday", Birthday);
        putIfNotNull(jObject, "Sex", Sex);
        putIfNotNull(jObject, "UserId", UserId);
        putIfNotNull(jObject, "Avatar", Avatar);
        putIfNotNull(jObject, "IsPhoneNumberValid", IsPhoneNumberValid);
        return jObject.toString();
    }
}
