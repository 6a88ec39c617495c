/*
 * Read-only profile summary filled by Gson: each private field is bound by @SerializedName to a
 * capitalized JSON key, the same keys UserProfileShortInfo handles by hand. With no setters,
 * values come only from deserialization. A missing key leaves a long at 0 and a Boolean or String
 * at null.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import com.google.gson.annotations.SerializedName;

public class UserProfileShortInfoNewApi {

    @SerializedName("Id")
    private long id;

    @SerializedName("UserId")
    private long userId;

    @SerializedName("FirstName")
    private String firstName;

    @SerializedName("MiddleName")
    private String middleName;

    @SerializedName("LastName")
    private String lastName;

    @SerializedName("Birthday")
    private String birthday;

    @SerializedName("Sex")
    private Boolean sex;

    @SerializedName("Avatar")
    private String avatar;

    @SerializedName("IsPhoneNumberValid")
    private Boolean isPhoneNumberValid;

    public long getId() {
        return id;
    }

    public long getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getBirthday() {
        return birthday;
    }

    public Boolean getSex() {
        return sex;
    }

    public String getAvatar() {
        return avatar;
    }

    public Boolean getPhoneNumberValid() {
        return isPhoneNumberValid;
    }
}
