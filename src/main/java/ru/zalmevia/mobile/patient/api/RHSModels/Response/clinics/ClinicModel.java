/*
 * Gson fills the four fields from the JSON keys of the same names, and they are then exposed only
 * through getters. With no setters, a parsed clinic cannot be changed on the client, and a key
 * missing from the JSON stays null.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.clinics;

import com.google.gson.annotations.SerializedName;

/**
 * A clinic in a list; every field may be null.
 */
public class ClinicModel {

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("address")
    private String address;

    @SerializedName("photoUrl")
    private String photoUrl;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }
}
