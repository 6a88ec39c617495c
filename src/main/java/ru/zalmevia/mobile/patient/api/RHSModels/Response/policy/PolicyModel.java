/*
 * Gson-mapped insurance policy record with read-only getters. The numeric status code is kept raw
 * and converted to a PolicyStatus on each read.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.policy;

import com.google.gson.annotations.SerializedName;

public class PolicyModel {

    @SerializedName("id")
    private String id;

    @SerializedName("policyId")
    private String policyId;

    /**
     * Primitive boolean, so a missing isActivated key reads as false rather than null.
     */
    @SerializedName("isActivated")
    private boolean isActivated;

    @SerializedName("programName")
    private String programName;

    @SerializedName("startDate")
    private String startDate;

    @SerializedName("endDate")
    private String endDate;

    @SerializedName("buyDate")
    private String buyDate;

    private int status;

    private String description;

    @SerializedName("subProgramId")
    private Long subProgramId;

    @SerializedName("lastName")
    private String lastName;

    @SerializedName("firstName")
    private String firstName;

    @SerializedName("middleName")
    private String middleName;

    public String getId() {
        return id;
    }

    public String getPolicyId() {
        return policyId;
    }

    public boolean isActivated() {
        return isActivated;
    }

    public String getProgramName() {
        return programName;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getBuyDate() {
        return buyDate;
    }

    /**
     * Converted on every call. An unrecognised code such as 9 comes back as UNKNOWN rather than
     * failing.
     */
    public PolicyStatus getStatus() {
        return PolicyStatus.from(status);
    }

    public String getDescription() {
        return description;
    }

    public Long getSubProgramId() {
        return subProgramId;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }
}
