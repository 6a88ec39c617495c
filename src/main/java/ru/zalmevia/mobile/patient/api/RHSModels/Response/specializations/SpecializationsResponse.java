/*
 * Wraps the specialization list; the getter returns the same list object the constructor received,
 * without copying.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.specializations;

import java.util.List;

public class SpecializationsResponse {

    private final List<Specialization> specializations;

    public SpecializationsResponse(List<Specialization> specializations) {
        this.specializations = specializations;
    }

    public List<Specialization> getSpecializations() {
        return specializations;
    }
}
