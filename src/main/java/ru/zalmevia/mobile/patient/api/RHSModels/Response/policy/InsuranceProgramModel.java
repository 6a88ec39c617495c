/*
 * Gson-mapped description of an insurance program. The fields have no setters; Gson fills them by
 * reflection from the JSON keys named in each @SerializedName.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.policy;

import com.google.gson.annotations.SerializedName;

public class InsuranceProgramModel {

    @SerializedName("id")
    private Long id;

    @SerializedName("companyId")
    private Long companyId;

    @SerializedName("description")
    private String description;

    @SerializedName("isActive")
    private Boolean isActive;

    @SerializedName("name")
    private String name;

    public Long getId() {
        return id;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The getter drops the is prefix of isActive. The boxed value stays null when the JSON omits
     * the key.
     */
    public Boolean getActive() {
        return isActive;
    }

    public String getName() {
        return name;
    }
}
