/*
 * Immutable response that holds one clinic's doctor list along with the filter and price-range
 * settings for that list. Every field is set once in the constructor and read back through a
 * getter. The doctor list is stored as passed, so the caller's list and this object share the same
 * instance.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.doctors;

import java.util.List;

public class ClinicDoctorListResponse {
    /**
     * The flags and prices are boxed Boolean and Integer values that the constructor accepts as
     * null, so callers must check them before unboxing.
     */
    private final Boolean showFilterForChildren;
    private final Boolean showFilterForAdults;
    private final Integer minPrice;
    private final Integer maxPrice;
    private final ClinicInformation clinic;
    private final List<DoctorItem> doctors;

    public ClinicDoctorListResponse(Boolean showFilterForChildren, Boolean showFilterForAdults, Integer minPrice, Integer maxPrice, ClinicInformation clinic, List<DoctorItem> doctors) {
        this.showFilterForChildren = showFilterForChildren;
        this.showFilterForAdults = showFilterForAdults;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.clinic = clinic;
        this.doctors = doctors;
    }

    public Boolean getShowFilterForChildren() {
        return showFilterForChildren;
    }

    public Boolean getShowFilterForAdults() {
        return showFilterForAdults;
    }

    public Integer getMinPrice() {
        return minPrice;
    }

    public Integer getMaxPrice() {
        return maxPrice;
    }

    /**
     * The getter's name differs from its field: getClinicInfo returns clinic.
     */
    public ClinicInformation getClinicInfo() {
        return clinic;
    }

    public List<DoctorItem> getDoctors() {
        return doctors;
    }
}
