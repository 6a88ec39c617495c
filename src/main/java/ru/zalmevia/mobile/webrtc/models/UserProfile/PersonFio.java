/*
 * Holds a person's first, middle and last names and maps them to and from JSON under the same
 * three keys. PersonFioWithAvatar builds on this class, and DoctorProfileWithSpecialization builds
 * on that one. Each calls the parent's parseModel and toJson first and then adds its own keys.
 */
package ru.zalmevia.mobile.webrtc.models.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.webrtc.models.ResponseModelBase;

public class PersonFio extends ResponseModelBase {
    public String FirstName;
    public String MiddleName;
    public String LastName;


    public PersonFio(){

    }

    /**
     * Sets the names directly without any JSON; any of them may be null.
     */
    public PersonFio(String firstName, String middleName, String lastName){
        this.FirstName = firstName;
        this.MiddleName = middleName;
        this.LastName = lastName;
    }

    public PersonFio(String jsonString){
        super(jsonString);
    }

    public void parseModel(String jsonString) {
        // If the string is not a valid JSON object, the names are left unchanged and the error is
        // only printed.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            this.FirstName = this.getString(jsonObject, "FirstName");
            this.MiddleName = this.getString(jsonObject, "MiddleName");
            this.LastName = this.getString(jsonObject, "LastName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Object createModel(String jsonString) {
        return new PersonFio(jsonString);
    }

    /**
     * Returns a new object holding only these keys; subclasses parse this string back and add
     * their own keys to it.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        this.putIfNotNull(jsonObject, "FirstName", FirstName);
        this.putIfNotNull(jsonObject, "MiddleName", MiddleName);
        this.putIfNotNull(jsonObject, "LastName", LastName);
        return jsonObject.toString();
    }
}
