/*
 * Holds a person's first, middle and last name and maps them to and from a flat JSON object.
 * PersonFioWithAvatar, and through it the doctor profile, builds on its parseModel and toJson.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class PersonFio extends ResponseModelBase {

    public String FirstName;
    public String MiddleName;
    public String LastName;

    public PersonFio(){}
    /**
     * Sets the three names directly, without any JSON, for building a name in code.
     */
    public PersonFio(String firstName, String middleName, String lastName){
        this.FirstName = firstName;
        this.MiddleName = middleName;
        this.LastName = lastName;
    }
    public PersonFio(String model) {super(model);}

    @Override
    public void parseModel(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);

            FirstName = getString(jsonObject,"FirstName");
            MiddleName = getString(jsonObject,"MiddleName");
            LastName = getString(jsonObject,"LastName");
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String response) {
        return new PersonFio(response);
    }

    @Override
    public String toJson() {
        // Starts from an empty object, so the text holds only the name keys; subclasses reparse it
        // and add their own keys on top.
        JSONObject jsonObject = new JSONObject();
        putIfNotNull(jsonObject,"FirstName",FirstName);
        putIfNotNull(jsonObject,"MiddleName",MiddleName);
        putIfNotNull(jsonObject,"LastName",LastName);

        return jsonObject.toString();
    }
}
