package ru.zalmevia.mobile.patient.api.RHSModels.Response.diseases;

import com.google.gson.annotations.SerializedName;

/**
 * A possible disease (ICD-10 entry) named in a protocol.
 */
public class Disease {

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
