package ru.zalmevia.mobile.patient.api.RHSModels.Request.doctorprofile;

/**
 * One education entry of DoctorProfileUpdateRequest. Nothing builds these yet, so it has no
 * fields.
 */
public class DoctorProfileUpdateEducation {
}
