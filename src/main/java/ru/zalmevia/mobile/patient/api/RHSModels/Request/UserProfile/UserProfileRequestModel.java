/*
 * Holds a full set of profile fields and flattens them into a string map under the names in Keys.
 * getParams builds a new map on each call from the public fields and always adds
 * IsOldProfileCreating with the string true, whatever the fields hold.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.UserProfile;

import androidx.annotation.StringDef;

import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

public class UserProfileRequestModel extends RequestModelBase {
    /**
     * Primitive long, so Id is always passed on, zero included.
     */
    public long Id;
    public String FirstName;
    public String MiddleName;
    public String LastName;
    public String Birthday;
    /**
     * Boxed Boolean, so it has three states: true, false, or null when not given.
     */
    public Boolean Sex;
    public String Country;
    public String City;
    public String Language;
    public String PhoneNumber;
    public String Status;
    public String Email;
    public String About;

    /**
     * The argument order is phoneNumber, email, status, about, while the fields declare Status
     * before Email; all are Strings, so a mix-up still compiles.
     */
    public UserProfileRequestModel(long id, String firstName, String middleName, String lastName, String birthday, Boolean sex, String country, String city, String language, String phoneNumber, String email, String status, String about) {
        super();
        Id = id;
        FirstName = firstName;
        MiddleName = middleName;
        LastName = lastName;
        Birthday = birthday;
        Sex = sex;
        Country = country;
        City = city;
        Language = language;
        PhoneNumber = phoneNumber;
        Status = status;
        Email = email;
        About = about;
    }

    @Override
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        putIfNotNull(params, Keys.id, Id);
        putIfNotNull(params, Keys.firstName, FirstName);
        putIfNotNull(params, Keys.middleName, MiddleName);
        putIfNotNull(params, Keys.lastName, LastName);
        putIfNotNull(params, Keys.birthday, Birthday);
        putIfNotNull(params, Keys.sex, Sex);
        putIfNotNull(params, Keys.country, Country);
        putIfNotNull(params, Keys.city, City);
        putIfNotNull(params, Keys.language, Language);
        putIfNotNull(params, Keys.phoneNumber, PhoneNumber);
        putIfNotNull(params, Keys.email, Email);
        putIfNotNull(params, Keys.status, Status);
        putIfNotNull(params, Keys.about, About);
        // Constant entry added on every call, not backed by any field.
        putIfNotNull(params, Keys.isOldProfileCreating, "true");
        return params;
    }

    @StringDef({Keys.id, Keys.firstName, Keys.middleName, Keys.lastName, Keys.birthday, Keys.sex, Keys.country, Keys.city, Keys.language, Keys.phoneNumber, Keys.email, Keys.status, Keys.about, Keys.isOldProfileCreating})
    private @interface Keys {
        String id = "Id";
        String firstName = "FirstName";
        String middleName = "MiddleName";
        String lastName = "LastName";
        String birthday = "Birthday";
        String sex = "Sex";
        String country = "Country";
        String city = "City";
        String language = "Language";
        String phoneNumber = "PhoneNumber";
        String email = "Email";
        String status = "Status";
        String about = "About";
        String isOldProfileCreating = "IsOldProfileCreating";
    }
}
