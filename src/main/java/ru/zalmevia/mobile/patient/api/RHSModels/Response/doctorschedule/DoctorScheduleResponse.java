/*
 * Immutable holder for a doctor's schedule slots as a list of Long values, stored and returned as
 * given.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.doctorschedule;

import java.util.List;

public class DoctorScheduleResponse {
    private final List<Long> slots;

    public DoctorScheduleResponse(List<Long> slots) {
        this.slots = slots;
    }

    public List<Long> getSlots() {
        return slots;
    }
}
