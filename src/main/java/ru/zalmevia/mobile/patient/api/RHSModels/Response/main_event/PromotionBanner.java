/*
 * Gson-mapped banner carrying only a doctor specialization id, which is boxed so an absent key
 * reads as null.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.main_event;

import com.google.gson.annotations.SerializedName;

public class PromotionBanner {

    @SerializedName("doctorSpecializationId")
    private Long doctorSpecializationId;

    public Long getDoctorSpecializationId() {
        return doctorSpecializationId;
    }
}
