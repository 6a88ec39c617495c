/*
 * Wraps a list of Long slot values; getSlots returns the very list passed to the constructor.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.doctorprofile;

import java.util.List;

public class DoctorProfileSchedule {
    private final List<Long> slots;

    public DoctorProfileSchedule(List<Long> slots) {
        this.slots = slots;
    }

    public List<Long> getSlots() {
        return slots;
    }
}
