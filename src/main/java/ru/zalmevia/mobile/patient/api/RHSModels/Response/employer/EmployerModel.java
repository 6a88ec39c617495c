/*
 * Gson fills id and name from the JSON keys of the same names; the getters only read them, and
 * there are no setters.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.employer;

import com.google.gson.annotations.SerializedName;

/**
 * An employer of a corporate insurance program.
 */
public class EmployerModel {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
