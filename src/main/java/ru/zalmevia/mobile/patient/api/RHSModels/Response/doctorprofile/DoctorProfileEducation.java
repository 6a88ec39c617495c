package ru.zalmevia.mobile.patient.api.RHSModels.Response.doctorprofile;

import com.google.gson.annotations.SerializedName;

/**
 * One education entry of a doctor profile.
 */
public class DoctorProfileEducation {

    @SerializedName("title")
    private String title;

    public String getTitle() {
        return title;
    }
}
